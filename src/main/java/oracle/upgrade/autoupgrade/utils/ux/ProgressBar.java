/*
 * Draws a console progress indicator on its own thread, redrawing one line with a carriage return
 * until another thread raises the volatile progress to 100 or more; barType chooses a colon bar or
 * a spinner.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.io.IOException;

public class ProgressBar extends Thread {

    private int THRESHOLD = 100;
    private volatile int progress;
    private String message;
    private String barType;

    public ProgressBar(String message, String barType) {
        this.setName("ProgressBar");
        this.message = message;
        this.barType = barType;
    }

    @Override
    public void run(){
        createBar();
    }

    public void setProgress(double progress) {
        // Casting truncates, so 99.9 becomes 99 and the bar keeps running.
        this.progress = (int)progress;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    private void classicBar(){
        try {
            // The do-while draws one frame even when progress is already 100.
            do {
                // Two progress points per character: progress 40 gives 21 colons, padded to the
                // 50-wide field.
                int increment = (progress + 2) / 2;
                String bar = new String(new char[increment]).replace("\0", ":");
                String value = "\r" + String.format("[%1$-50s] %2$-3s", bar, progress) + '%';
                System.out.write(value.getBytes());
                sleep(500);
            }while (progress < THRESHOLD);
            System.out.println("\n" + this.message);
        } catch (InterruptedException | IOException e) {
            currentThread().interrupt();
        }
    }

    private void rollBar(){
        String anim= "|/-\\";
        int idx = 0;
        try {
            while (progress < THRESHOLD) {
                String data = "\r" + anim.charAt(idx++ % anim.length()) + " " + progress + "%";
                System.out.write(data.getBytes());
                sleep(50);
                // Resets the counter before idx++ can overflow into a negative index.
                if (idx == Integer.MAX_VALUE)
                    idx = 0;
            }
            // The final frame uses 100 % 4, which is 0, so it shows '|' and 100%.
            String data = "\r" + anim.charAt(THRESHOLD % anim.length()) + " " + THRESHOLD + "%";
            System.out.write(data.getBytes());
        } catch (InterruptedException | IOException ignored) {}
    }

    private void createBar(){
        switch(barType){
            case "CLASSIC":
                classicBar();
                break;
            case "SPIN":
                rollBar();
                break;
            // Any other bar type, lowercase names included, uses the classic bar.
            default:
                classicBar();
        }
    }
}
