/*
 * Checks how the library starts through its init content provider under Robolectric. A start
 * installs the AppDelegate, registers the cache-manifest and Atom document types and leaves a
 * thread policy stricter than LAX. The provider refuses to start under the library's own authority
 * or with a null ProviderInfo. A reset flag stored in the default preferences empties the files
 * folder at the next start and is then cleared.
 */
package com.altero.pugpig.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.altero.pugpig.example.Example;
import com.altero.pugpig.net.SandboxReset;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.products.AppDelegate;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startRegistersTheDocumentTypesUnderStrictMode() throws Exception
    {
        // Starting from LAX makes the last assertion mean something: only a start that installs
        // its own thread policy makes the two policy strings differ.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        Example.startApp();

        assertTrue(Application.delegate() instanceof AppDelegate);
        assertTrue(DocumentTypeManager.sharedManager().registeredTypes().contains("text/cache-manifest"));
        assertTrue(DocumentTypeManager.sharedManager().registeredTypes().contains("application/atom+xml"));
        assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
    }

    @Test
    public void theLibrarysOwnAuthorityAndANullInfoAreRefused()
    {
        // A bare create() takes the provider info the manifest declares, which is the library's
        // own authority, and that start is expected to fail with IllegalStateException;
        // Example.startApp avoids it by giving another authority.
        assertThrows(IllegalStateException.class, () -> Robolectric.buildContentProvider(PugpigProductsInitProvider.class).create());
        assertThrows(NullPointerException.class, () -> Robolectric.buildContentProvider(PugpigProductsInitProvider.class).create((ProviderInfo)null));
    }

    @Test
    public void aResetAskedForEmptiesTheFilesFolderOnce() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The file sits in the files folder, so a reset has to delete it.
        File file = new File(context.getFilesDir(), "Documents/book.manifest");
        file.getParentFile().mkdirs();
        file.createNewFile();

        Example.startApp();
        // With no reset asked for, a start leaves existing files alone.
        assertTrue(file.exists());

        // commit() writes at once, so the flag is stored before the next start reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SandboxReset.ResetSandboxPreference, true).commit();
        Example.startApp();
        assertFalse(file.exists());
        // The flag is removed once the reset is done, so a later start does not empty the folder
        // again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains(SandboxReset.ResetSandboxPreference));
    }
}
