package au.com.solvevia.app

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord

object HealthConnectPermissions {
    val exercise = HealthPermission.getWritePermission(ExerciseSessionRecord::class)
    val distance = HealthPermission.getWritePermission(DistanceRecord::class)
    val steps = HealthPermission.getWritePermission(StepsRecord::class)
    /**
     * Routes have no record class to derive from, so this is the library's named permission.
     */
    val route = HealthPermission.PERMISSION_WRITE_EXERCISE_ROUTE

    /**
     * Only write permissions are requested; nothing here grants reading back records.
     */
    val requested = setOf(exercise, distance, steps, route)
}
