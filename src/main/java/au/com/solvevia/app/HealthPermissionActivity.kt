/*
 * Asks for Health Connect permissions once, then closes, reporting RESULT_OK to its caller
 * whatever the user chose in the permission screen.
 */
package au.com.solvevia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.PermissionController

class HealthPermissionActivity : ComponentActivity() {
    private val permissionLauncher = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) {
        setResult(RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start launches the request, so recreation after rotation doesn't open a
        // second permission dialog; the registered callback still receives the result.
        if (savedInstanceState == null) {
            permissionLauncher.launch(HealthConnectPermissions.requested)
        }
    }
}
