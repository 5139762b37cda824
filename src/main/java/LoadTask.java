/**
 * A running job whose progress AnimationThread animates (modes 2 and 4) or runs (mode 3).
 */
interface LoadTask {
    int getIndex();

    boolean isActive();

    void stop();

    /**
     * Called with the animation mode; mode 3 runs the task instead of animating it.
     */
    void handle(byte mode);
}
