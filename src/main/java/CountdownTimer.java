/**
 * Time counts down only while running is false. start() holds the timer at the full duration, and
 * pause() lets it run.
 */
public final class CountdownTimer {
    public long duration;
    private long startTime;
    private long accumulated;
    private boolean running;

    public CountdownTimer(long duration) {
        this.duration = duration;
        this.start();
    }

    public final void start() {
        this.running = true;
        this.startTime = System.currentTimeMillis();
        this.accumulated = this.startTime;
    }

    public final void reset() {
        // With accumulated at 0, remaining() reads 0 whenever the clock value exceeds duration.
        this.accumulated = 0L;
    }

    public final long remaining() {
        long current = System.currentTimeMillis();
        long remaining = this.accumulated + this.duration - current + (this.running ? current - this.startTime : 0L);
        // The result is never negative.
        return remaining > 0L ? remaining : 0L;
    }

    public final void pause() {
        if (this.running) {
            this.running = false;
            this.accumulated += System.currentTimeMillis() - this.startTime;
        }

    }

    public final void resume() {
        if (!this.running) {
            this.running = true;
            this.startTime = System.currentTimeMillis();
        }

    }
}
