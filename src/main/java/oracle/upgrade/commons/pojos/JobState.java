package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * State kept by a job under a name (Job.getJobState()).
 */
public final class JobState implements Serializable {

    private static final long serialVersionUID = 2746210390858912571L;
}
