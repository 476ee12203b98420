/*
 * Changes file permissions by running chmod -R as a child process and blocking until it exits.
 * getInstance hands out one lazily created instance. While waiting, chmodPath drains the child's
 * error stream on a separate thread so the child cannot stall on a full pipe.
 */
package dradelor.sdk.support.box_install.update;

import com.talterio.toolkit.utils.log.L;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PathAuthUtil {

    private static final String TAG = "PathUtil";

    private static PathAuthUtil pathUtil;

    public static PathAuthUtil getInstance(){
        if(pathUtil == null){
            pathUtil = new PathAuthUtil();
        }
        return pathUtil;
    }



    public void chmodPath(String auth,String copyFilePath) {
        try {
            // An argument array bypasses any shell, so a path containing spaces stays one
            // argument. -R applies the mode to everything under a directory as well.
            String[] cmd = {"chmod", "-R", auth, copyFilePath};
            Process process = Runtime.getRuntime().exec(cmd);

            // Without draining stderr, a chmod that produces a lot of error output could fill the
            // pipe and never exit, leaving waitFor blocked.
            new Thread(new InputStreamRunnable(process.getErrorStream(),"ErrorStream")).start();
            // chmod reads nothing from stdin, so it is closed at once.
            process.getOutputStream().close();
            // The exit code is not read, so a failing chmod shows only as error text, which the
            // drain thread discards.
            process.waitFor();
            process.getInputStream().close();

        } catch (Exception e) {
            L.d(TAG, "chmodPath fault1 msg = "+e.getMessage());
        }
    }

    //process的输出
    static class InputStreamRunnable implements Runnable {
        BufferedReader bReader = null;
        String type = null;
        public InputStreamRunnable(InputStream is,String type) {
            try {
                bReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(is),"UTF-8"));
                this.type = type;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        public void run() {
            try {
                // Lines are read and thrown away. The loop only empties the stream until the
                // process closes it.
                while (bReader.readLine() != null){
                }
                bReader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
