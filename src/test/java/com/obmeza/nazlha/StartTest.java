package com.obmeza.nazlha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app opens its page, registers both bridges and schedules notices. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensPageRegistersBridgesAndSchedulesNotices() throws Exception {
        Page p = new Page();
        assertEquals(Bridge.HOME_URL, p.web.getLastLoadedUrl());
        assertTrue(Bridge.HOME_URL.startsWith("http://127.0.0.1:"));
        assertSame(p.act.bridge, p.web.getJavascriptInterface("Android"));
        assertSame(p.act.vault, p.web.getJavascriptInterface("Vault"));
        assertTrue(p.act.web.getSettings().getJavaScriptEnabled());
        JobScheduler js = (JobScheduler) p.act.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(js.getPendingJob(NoticeJob.JOB_ID));
        // Read with an empty default, so the length check fails if launch stored no id of more
        // than eight characters.
        String iid = p.act.getSharedPreferences("down", 0).getString("notice_iid", "");
        assertTrue(iid.length() > 8);
    }
}
