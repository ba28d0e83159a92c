/*
 * Stand-in for the phone's job scheduler, as the host sees it: Robolectric's own keeps the jobs but
 * drops the work a JobIntentService enqueues; this one keeps that work too, so that the host can
 * hand it to the service (Host.run). Every test has it through src/test/resources/robolectric.properties.
 */
package standin.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class PhoneJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /** The work enqueued and not yet handed on: the service's intent with the work's intent. */
    private static final List<Intent[]> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(new Intent[] {new Intent().setComponent(job.getService()), item.getIntent()});
        }
        return super.enqueue(job, item);
    }

    /** The oldest work not yet handed on, or null. */
    static Intent[] next() {
        synchronized (work) {
            return work.isEmpty() ? null : work.remove(0);
        }
    }
}
