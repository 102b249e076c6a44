/*
 * Shows a six-slide onboarding sequence built on the AppIntro library. On Skip or Done it records
 * in private shared preferences that onboarding finished, then hands over to the main screen.
 */
package eu.soltenex.smartcoachmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;

import eu.soltenex.smartcoachmobile.Fragments.SlideFragment;

public class IntroActivity extends AppIntro {
    @Override
    public void init(@Nullable Bundle savedInstanceState) {

        // One color, the app's primary color, backs all six slides, while each slide takes its own
        // title, description and image resources.
        int slide_color = ContextCompat.getColor(this, R.color.colorPrimary);
        addSlide(SlideFragment.newInstance(getString(R.string.slide1_title), getString(R.string.slide1_description), R.drawable.slide1, slide_color));
        addSlide(SlideFragment.newInstance(getString(R.string.slide2_title), getString(R.string.slide2_description), R.drawable.slide2, slide_color));
        addSlide(SlideFragment.newInstance(getString(R.string.slide3_title), getString(R.string.slide3_description), R.drawable.slide3, slide_color));
        addSlide(SlideFragment.newInstance(getString(R.string.slide4_title), getString(R.string.slide4_description), R.drawable.slide4, slide_color));
        addSlide(SlideFragment.newInstance(getString(R.string.slide5_title), getString(R.string.slide5_description), R.drawable.slide5, slide_color));
        addSlide(SlideFragment.newInstance(getString(R.string.slide6_title), getString(R.string.slide6_description), R.drawable.slide6, slide_color));

        setBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        setSeparatorColor(Color.parseColor("#337cf2"));


        // Show Skip button
        showSkipButton(true);

        // Turn vibration on and set intensity
        setVibrate(true);
        setVibrateIntensity(30);
    }

    /**
     * Skip and Done end the same way, so skipping also marks the intro as complete.
     */
    @Override
    public void onSkipPressed() {
        goToMain();
    }

    @Override
    public void onDonePressed() {
        goToMain();
    }

    /**
     * Left empty because moving between slides needs no extra work here.
     */
    @Override
    public void onNextPressed() {
    }

    @Override
    public void onSlideChanged() {
    }

    /**
     * Records completion, then replaces this screen with the main activity.
     */
    private void goToMain(){
        SharedPreferences sharedPref = getSharedPreferences("scsettings",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("intro_complete", true);
        // commit() writes synchronously, so the flag is stored before the main activity starts.
        editor.commit();

        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        // finish() keeps Back on the main screen from returning to the intro.
        finish();
    }
}
