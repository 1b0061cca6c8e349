/*
 * Robolectric tests of the journal password lock, driven through MainActivity's views and the
 * shared "settings" preferences. Each test sets or seeds a password. It then checks how the lock
 * screen and the main content swap visibility, what is kept under the "password" key and which
 * toasts appear. Locking is checked after a pause and resume, so the tests expect the activity to
 * apply the lock as it resumes.
 */
package com.cytedor;

import static com.cytedor.Launcher.click;
import static com.cytedor.Launcher.destination;
import static com.cytedor.Launcher.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * This is the same preferences file the app uses. Some tests seed "password" here before the
     * activity starts, so the seeded value is already in place when MainActivity is created.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);

    /**
     * Fills both new-password fields on the lock page and saves. Whether anything is stored
     * depends on the two strings being equal.
     */
    private static void setPassword(MainActivity activity, String first, String second) {
        drawer(activity, R.id.nav_journallock);
        ((EditText) activity.findViewById(R.id.editNewPassword)).setText(first);
        ((EditText) activity.findViewById(R.id.editNewPassword2)).setText(second);
        click(activity.findViewById(R.id.btnSave));
    }

    /**
     * Submits the lock-screen field through the Done editor action rather than a button. It then
     * idles the main looper so that work queued on the main thread, such as toasts, has run before
     * the caller asserts.
     */
    private static void unlock(MainActivity activity, String password) {
        EditText field = activity.findViewById(R.id.editPassword);
        field.setText(password);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The lock screen and the main content are checked as opposites: locked means lockScreen
     * VISIBLE and mainContent GONE, and unlocked means the reverse.
     */
    private static void assertLocked(MainActivity activity, boolean locked) {
        assertEquals(locked ? View.VISIBLE : View.GONE, activity.findViewById(R.id.lockScreen).getVisibility());
        assertEquals(locked ? View.GONE : View.VISIBLE, activity.findViewById(R.id.mainContent).getVisibility());
    }

    /**
     * The tests expect the lock to be applied on this resume. Idling the looper lets the work
     * queued by pause and resume finish.
     */
    private static void pauseAndResume(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setPasswordLocksOnResumeAndTheRightOneUnlocks() {
        ActivityController<MainActivity> controller = Launcher.start();
        MainActivity activity = controller.get();
        setPassword(activity, "sesame", "sesame");
        String stored = prefs.getString("password", "");
        // The saved value must be non-empty and must not contain the plain password, so it is kept
        // in a transformed form.
        assertFalse(stored.isEmpty() || stored.contains("sesame"));
        // A successful save returns to the main page.
        assertEquals(R.id.nav_main, destination(activity));

        pauseAndResume(controller);
        assertLocked(activity, true);
        // Locking also opens the androidx biometric prompt, which is found here by that library's
        // fragment tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        unlock(activity, "sesame");
        assertLocked(activity, false);
    }

    @Test
    public void mismatchedPasswordsAreNotStored() {
        MainActivity activity = Launcher.start().get();
        setPassword(activity, "sesame", "sesam");
        assertEquals("Passwords must match.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("password", ""));
        // After a mismatch the user stays on the lock page.
        assertEquals(R.id.nav_journallock, destination(activity));
    }

    @Test
    public void wrongPasswordKeepsTheLock() {
        // The password is seeded as plain text before start. The next check expects the app to
        // have replaced it with a form that no longer contains it, and removedLockNoLongerLocks
        // shows that such a value still accepts "sesame".
        prefs.edit().putString("password", "sesame").commit();
        MainActivity activity = Launcher.start().get();
        assertFalse(prefs.getString("password", "").contains("sesame"));
        assertLocked(activity, true);
        unlock(activity, "guess");
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        // A wrong attempt clears the field and keeps the lock.
        assertEquals("", ((EditText) activity.findViewById(R.id.editPassword)).getText().toString());
        assertLocked(activity, true);
    }

    @Test
    public void removedLockNoLongerLocks() {
        prefs.edit().putString("password", "sesame").commit();
        ActivityController<MainActivity> controller = Launcher.start();
        MainActivity activity = controller.get();
        unlock(activity, "sesame");
        // Opening the lock page shows the lock screen again, even though the activity was just
        // unlocked. A second unlock is needed before the remove button can be used.
        drawer(activity, R.id.nav_journallock);
        assertLocked(activity, true);
        unlock(activity, "sesame");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRemoveLock).getVisibility());

        click(activity.findViewById(R.id.btnRemoveLock));
        // Removing the lock empties the stored value, so the following resume no longer locks.
        assertEquals("", prefs.getString("password", ""));
        pauseAndResume(controller);
        assertLocked(activity, false);
    }
}
