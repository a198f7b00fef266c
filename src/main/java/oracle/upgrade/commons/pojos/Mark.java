package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Optional;

import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Start and end time of a stage of a job. The start is set when the mark is made.
 */
public final class Mark implements Serializable {

    private static final long serialVersionUID = -6208093436557415893L;

    private final Stage stage;
    private LocalDateTime start;
    private LocalDateTime end = null;

    public Mark(Stage stage) {
        this.stage = stage;
        this.start = LocalDateTime.now();
    }

    public Stage getStage() {
        return stage;
    }

    public Optional<LocalDateTime> getStart() {
        return Optional.ofNullable(start);
    }

    /**
     * A new start opens the mark again: its end is empty until the stage ends once more.
     */
    public void setStart(LocalDateTime start) {
        this.start = start;
        this.end = null;
    }

    /**
     * Empty until the stage has ended.
     */
    public Optional<LocalDateTime> getEnd() {
        return Optional.ofNullable(end);
    }

    public void setEnd(LocalDateTime end) {
        this.end = end;
    }
}
