/*
 * Plays the startup animation and then closes itself, reporting start and finish to an optional
 * listener. initView installs a first layout animation on the image row; when it ends, advanceStep
 * starts a TimedTrigger whose callback runs once per step, revealing four background images one by
 * one. At the fifth step a second layout animation is installed, and its end calls
 * finishInitialize. A tap anywhere on the page skips the sequence by calling finishInitialize
 * directly, and onDestroy detaches the layout animation listener.
 */
package com.ElroRio.Option;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;

import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.StartupTimer;
import com.ElroRio.util.TimedTrigger;

public class InitializePage extends CommonView
{
    private LinearLayout animeLayout = null;
    /**
     * Used twice: on the first child at step five, and as the per-child animation of the closing
     * layout animation.
     */
    private Animation stepAnimation = AnimationUtils.loadAnimation(context, R.anim.initialize_step3);
    private LayoutAnimationController layoutAnimation = null;
    /**
     * Counts trigger firings: 1 to 4 reveal the background images, 5 starts the closing animation,
     * and any other value does nothing.
     */
    private int stepIndex = 0;

    /**
     * Each call to it is null-checked, so the page runs the same without a listener.
     */
    private InitializeListener listener=null;
    public interface InitializeListener
    {
        void onStart();
        void onFinish();

    }

    public InitializePage(Context context)
    {
        super(context);
        StartupTimer timer = new StartupTimer(this.getClass());
    }

    private void advanceStep()
    {
        new TimedTrigger(300).setCallback(new TimedTrigger.Callback()
        {
            @Override
            public void onTrigger(TimedTrigger trigger)
            {
                try
                {
                    // Incremented before the switch, so the first firing shows image 1 and the
                    // fifth begins the ending.
                    stepIndex++;
                    switch (stepIndex)
                    {
                        case 1:
                            animeLayout.findViewById(R.id.initialize_iv_bg_1).setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            animeLayout.findViewById(R.id.initialize_iv_bg_2).setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            animeLayout.findViewById(R.id.initialize_iv_bg_3).setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            animeLayout.findViewById(R.id.initialize_iv_bg_4).setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            // Clears the first controller before startLayoutAnimation installs the
                            // closing one.
                            animeLayout.setLayoutAnimation(null);
                            animeLayout.getChildAt(0).startAnimation(stepAnimation);
                            trigger.release();
                            startLayoutAnimation();
                            break;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    trigger.stop();
                }
            }
        });
    }

    private void startLayoutAnimation()
    {
        LayoutAnimationController controller = new LayoutAnimationController(stepAnimation);
        // Each child starts 0.2 of the animation's duration after the one before it, in child
        // order.
        controller.setDelay(0.2f);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        animeLayout.setLayoutAnimation(controller);
        animeLayout.setLayoutAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                finishInitialize();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    public void finishInitialize()
    {
        if(listener!=null)
            listener.onFinish();
        // onFinish runs before the page's own finish call.
        this.finish();
    }

    @Override
    protected View initView()
    {
        ((ThemeActivity)context).hideToolbar();
        final LinearLayout root = (LinearLayout) inflate(R.layout.initialize);
        animeLayout = (LinearLayout) root.findViewById(R.id.initialize_anime);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.initialize_step1);
        layoutAnimation = new LayoutAnimationController(animation);
        // Each child starts 0.3 of the step1 animation's duration after the previous one.
        layoutAnimation.setDelay(0.3f);
        layoutAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
        animeLayout.setLayoutAnimation(layoutAnimation);
        animeLayout.setLayoutAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                StartupTimer timer = new StartupTimer(InitializePage.class);
                if(listener!=null)
                    listener.onStart();
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Only the end of this first layout animation starts the stepping.
                advanceStep();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Removing the click listener first stops a second tap from calling
                // finishInitialize again.
                root.setOnClickListener(null);
                finishInitialize();

            }
        });
        return root;
    }

    @Override
    protected void onDestroy()
    {
        // With the listener detached, a layout animation that ends later cannot call
        // finishInitialize on a destroyed page.
        animeLayout.setLayoutAnimationListener(null);
        stepAnimation = null;
        layoutAnimation = null;
        super.onDestroy();
    }
}
