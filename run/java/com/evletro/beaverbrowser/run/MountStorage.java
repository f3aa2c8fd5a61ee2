package com.evletro.beaverbrowser.run;

import android.os.Environment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: Robolectric starts with external storage "removed", which makes BrowserDatabase refuse.
 * Robolectric runs this plugin (run/resources/META-INF/services) before it creates the Application, so
 * MainApplication.onCreate finds the storage mounted, in the launcher and in every test.
 */
public class MountStorage implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
