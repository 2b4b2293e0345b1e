package base

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * An activity that remembers the fragment it shows, so back presses and results can be handed to it.
 */
abstract class FragmentHostActivity : AppCompatActivity() {
    /**
     * null until a fragment is shown; this class never sets it.
     */
    var currentFragment: Fragment? = null
}
