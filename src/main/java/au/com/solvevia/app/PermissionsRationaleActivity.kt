/*
 * Builds in code a screen that explains what the Health Connect link shares. A vertical
 * LinearLayout holds a bold heading and a body text, and is wrapped in a ScrollView so long text
 * can scroll. It keeps no state and starts nothing; it only displays text.
 */
package au.com.solvevia.app

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class PermissionsRationaleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "SolveVia health privacy"
        val density = resources.displayMetrics.density
        // Converts 24 dp to pixels, e.g. density 2.0 gives 48 px, used on all four sides of the
        // layout.
        val pad = (24 * density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.rgb(255, 248, 250))
        }
        root.addView(
            TextView(this).apply {
                text = "Samsung Health connection"
                textSize = 26f
                setTextColor(Color.rgb(69, 36, 95))
                // Passing the current typeface keeps its font family and only adds bold.
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
        )
        root.addView(
            TextView(this).apply {
                text = "When you connect Health Connect, SolveVia can add a saved run with its time, distance, GPS route and measured run steps.\n\nThis connection is optional and can be turned off in Android settings. SolveVia does not read your other health records, and Samsung Health controls whether it imports the run.\n\nRuns save in SolveVia first. Deleting one here does not automatically remove a copy already imported by Samsung Health."
                textSize = 16f
                setTextColor(Color.rgb(88, 69, 99))
                // No extra pixels are added; each line's height is scaled by 1.2.
                setLineSpacing(0f, 1.2f)
                // An 18 dp gap separates the body from the heading, and the bottom gets the same
                // 24 dp padding as the layout.
                setPadding(0, (18 * density).toInt(), 0, pad)
                movementMethod = LinkMovementMethod.getInstance()
            }
        )
        // The content height must wrap so the ScrollView can scroll past the screen.
        setContentView(ScrollView(this).apply { addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) })
    }
}
