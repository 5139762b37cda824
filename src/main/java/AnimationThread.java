/**
 * Runs one background job picked by the mode byte given at construction. Mode 0 relays out the
 * view once. Modes 2 and 4 step a per-slot progress value and repaint while the attached task is
 * active, and stop the task once a time limit passes. Mode 3 hands the mode to the task. Modes 7
 * and 8 wait on this thread and repaint until stopped is set; nothing here sets it. Exceptions end
 * the run silently, and an OutOfMemoryError reclaims memory.
 */
final class AnimationThread extends Thread {
    private byte mode = 0;
    private Screen2 view = null;
    boolean stopped = false;
    LoadTask task = null;
    private long elapsedMs = 0;

    AnimationThread(Screen2 v, byte m) {
        this.view = v;
        this.mode = m;
    }

    public final void run()
    {
        try {
            if (this.mode==0) {
                view.relayout(view.getWidth(), view.getHeight(), false); 
                return;
            }
            if (this.mode == 2 || this.mode == 4) 
            {
                boolean overlayOn = false;
                if (view.overlay != null) overlayOn = true;
                ProgressBar bar = THJava.app.progressBar;
                // The default limit is 20 steps; a slot that already has progress gets ten more,
                // e.g. value 15 gives limit 25.
                int limit = 20;
                int slot = task.getIndex();
                if (bar.value[slot] > 0) {
                    limit = 10 + bar.value[slot];
                }
                // A zero or negative value is reset to 0 while the task is still active.
                if (bar != null && bar.value[slot] <= 0 && task.isActive()) bar.value[slot] = 0;
                while (!this.stopped && task.isActive()) {
                    if (!overlayOn) {
                        bar.setProgress(slot, bar.value[slot]);
                    }
                    if (view.isShown() || overlayOn) view.repaint();
                    if (overlayOn) {
                        if (view.overlay != null) {
                            Drawing.sleep(1000);
                            if (task.isActive()) {
                                // The dot counter cycles 0, 1, 2, 3, 0 because the sum is masked
                                // with 3 after adding one.
                                Screen2.loadingDots = (byte)(Screen2.loadingDots +1 &3) ;
                                continue;
                            }
                        } // overlay!=null
                        break;
                    }
                    // The pause grows with the value: 500 ms at value 0, 500 + 20*32 = 1140 ms at
                    // value 20.
                    sleep(500 + (bar.value[slot] << 5));
                    if (task.isActive()) {
                        if (bar.value[slot] < limit) {
                            bar.value[slot]++;
                            continue;
                        }
                        // Time counts only once the value has reached the limit: mode 4 allows 180
                        // s, other modes 60 s, or 30 s while an overlay is shown.
                        if (bar.value[slot] == limit) {
                            elapsedMs += 500 + (bar.value[slot] << 5);
                            if (this.mode == 4) {
                                if (this.elapsedMs >= 180000) {
                                    this.task.stop();
                                    break;
                                }
                                continue;
                            } else {
                                if (this.elapsedMs >= 30000 && view.overlay != null) {
                                    this.task.stop();
                                    break;
                                }
                                if (this.elapsedMs < 60000) continue;
                                this.task.stop();
                                break;
                            }
                        }
                    }
                    // Reached when the task is no longer active or the value has passed the limit.
                    break;
                }
            } 
            else if (this.mode == 3) 
            {
                this.task.handle(this.mode);
            }
            else if (this.mode==7) 
            {
                Drawing.waitOn(this, this);
                while (!this.stopped) {
                    SettingsScreen.current.busy = true;
                    this.view.repaint();
                    Drawing.waitOn(this, this);
                }
            }
            else if (this.mode == 8)
            {
                while (!this.stopped) {
                    InstalledWidget tooltipBefore = InstalledWidget.getTooltipTarget();
                    Drawing.waitOn(this, this);
                    InstalledWidget tooltipAfter = InstalledWidget.getTooltipTarget();
                    if (this.stopped) break;
                    // A tooltip starts only if a target exists after the wait and was either
                    // absent before it or is the same target.
                    if (tooltipAfter != null && (tooltipBefore == null || tooltipAfter == tooltipBefore)) {
                        InstalledWidget.tooltipRunning = true;
                        if (!PageDecoder.pendingLoad) this.view.repaint();
                    }
                } 
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryReserve, null);
        }
    }
}
