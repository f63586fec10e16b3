/*
 * Declares an AppCompatActivity that adds nothing to the behaviour it inherits.
 */
package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity

class FakeActivity : AppCompatActivity()
