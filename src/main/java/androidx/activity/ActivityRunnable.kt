/*
 * With id 1, running it finishes the held activity, which closes the screen on a back press that
 * no callback takes.
 */
package androidx.activity

/** The id picks what run() does: 1 is the back dispatcher's fallback, which finishes the activity. */
internal class ActivityRunnable(val activity: ComponentActivity, val id: Int) : Runnable
{
    override fun run()
    {
        if (id == 1) {
            activity.finish()
        }
    }
}
