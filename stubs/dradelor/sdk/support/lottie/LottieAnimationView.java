package dradelor.sdk.support.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Stand-in for the engine's Lottie player (the engine is not in this repository): a plain
 * placeholder that plays for the length its animation asset gives (frames ip to op at fr per
 * second) and calls its listeners. A missing or unreadable asset fails as in a real player.
 */
public class LottieAnimationView extends View {

    private final ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);

    public LottieAnimationView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#1E3A5F"));
    }

    public void setAnimation(String assetName) {
        try (InputStream in = getContext().getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            JSONObject composition = new JSONObject(out.toString("UTF-8"));
            double frames = composition.getDouble("op") - composition.getDouble("ip");
            animator.setDuration((long) (frames * 1000 / composition.getDouble("fr")));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load composition " + assetName, e);
        }
    }

    /** The placeholder draws no images, so the folder is not read. */
    public void setImageAssetsFolder(String folder) {
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void removeAnimatorListener(Animator.AnimatorListener listener) {
        animator.removeListener(listener);
    }

    public void playAnimation() {
        animator.start();
    }
}
