/**
 * Time counts down only while the timer runs. rewind() holds the timer at the full duration, run()
 * lets time count down and hold() stops it.
 */
public final class CountdownTimer {
    public long duration;
    private long startTime;
    private long accumulated;
    private boolean held;

    public CountdownTimer(long duration) {
        this.duration = duration;
        this.rewind();
    }

    public final void rewind() {
        this.held = true;
        this.startTime = System.currentTimeMillis();
        this.accumulated = this.startTime;
    }

    public final void expire() {
        // With accumulated at 0, remaining() reads 0 whenever the clock value exceeds duration.
        this.accumulated = 0L;
    }

    public final long remaining() {
        long current = System.currentTimeMillis();
        long remaining = this.accumulated + this.duration - current + (this.held ? current - this.startTime : 0L);
        // The result is never negative.
        return remaining > 0L ? remaining : 0L;
    }

    public final void run() {
        if (this.held) {
            this.held = false;
            this.accumulated += System.currentTimeMillis() - this.startTime;
        }

    }

    public final void hold() {
        if (!this.held) {
            this.held = true;
            this.startTime = System.currentTimeMillis();
        }

    }
}
