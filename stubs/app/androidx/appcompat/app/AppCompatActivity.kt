// Stand-in for AndroidX AppCompat, which no registry here serves: a plain Activity,
// since MainActivity calls only the framework Activity's own members.
package androidx.appcompat.app

/**
 * No AppCompat theme is required here, unlike AndroidX, which throws when the activity's theme is
 * not an AppCompat one.
 */
open class AppCompatActivity : android.app.Activity()
