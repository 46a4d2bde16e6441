package com.lanvotec.plugin.video.qiniu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elmetia.example.ExampleStart;
import com.elmetia.standin.StandInServer;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KTPluginQiniuTest {

    @Test
    public void aCancelStopsTheUploadMidwayAndReportsItCancelled() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            final Application app = RuntimeEnvironment.getApplication();
            File file = new File(app.getFilesDir(), "clip.mp4");
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[2 * 1024 * 1024]);
            out.close();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("region", "0");
            params.put("videopath", file.getAbsolutePath());
            params.put("token", "token");
            params.put("key", "clip");
            params.put("primaryUploadingHost", server.getServerAddress() + "/qiniu");
            params.put("secondaryUploadingHost", server.getServerAddress() + "/qiniu");
            final List<Object> progress = new ArrayList<Object>();
            final Object[] outcome = new Object[2];
            KTPluginExecutor.execute(app, "qiniu", "uploadVideo", params, new KTPluginExecutor.CallbackAdapter() {
                @Override
                public void onProgress(Object percent) {
                    progress.add(percent);
                    if (progress.size() == 1) {
                        KTPluginExecutor.execute(app, "qiniu", "cancelUploading", null, null);
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    outcome[0] = result;
                }

                @Override
                public void onFailure(KTPluginError error) {
                    outcome[1] = error;
                }
            });
            for (int i = 0; i < 500 && outcome[0] == null && outcome[1] == null; i++) {
                ExampleStart.idle();
            }
            assertNull(outcome[0]);
            assertNotNull(outcome[1]);
            assertEquals(-2, ((Map) ((KTPluginError) outcome[1]).context).get("statusCode"));
            assertTrue((Integer) progress.get(progress.size() - 1) < 100);
        } finally {
            server.stop();
        }
    }
}
