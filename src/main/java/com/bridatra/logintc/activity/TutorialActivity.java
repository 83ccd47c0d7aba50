/*
 * Shows a five-page swipeable introduction the first time, and on later launches sends the user
 * straight to TokenListActivity. onCreate reads a "tutorial_completed" flag from private
 * preferences. When the flag is set, onCreate starts the token list and finishes this activity.
 * Otherwise a ViewPager gets its pages from TutorialPagerAdapter, and its page-change listener
 * redraws a row of five indicator buttons. The preferences handle is a static field: onCreate
 * fills it and GetStartedFragment later writes through it, so the final page's button depends on
 * onCreate having run first in the same process.
 */
package com.bridatra.logintc.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends LoginTCActivity {
	
	/**
	 * Being static, it can be reached from the static GetStartedFragment, which has no enclosing
	 * activity instance. It is assigned in onCreate and is null until then.
	 */
	static SharedPreferences preferences;
	/**
	 * Assigned only in finishTutorial, from a fresh preferences.edit() each time.
	 */
	static SharedPreferences.Editor preferencesEditor;
	
	TutorialPagerAdapter pagerAdapter;
	ViewPager pager;
	
	/**
	 * Filled in onCreate in page order, so index i matches pager page i. updateIndicators expects
	 * exactly five entries.
	 */
	List<ImageButton> indicators = new ArrayList<>();
	
	/**
	 * Highlights the button whose index equals the selected page and dims the rest. For example,
	 * position 2 gives indicator at index 2 and indicator_disabled at 0, 1, 3 and 4. The loop
	 * bound of 5 matches getCount, so adding a page means changing both and adding an indicator
	 * view.
	 */
	private void updateIndicators(int position) {
		for (int i = 0; i < 5; i++) {
			indicators.get(i).setImageResource(i == position ? R.drawable.indicator : R.drawable.indicator_disabled);
		}
	}
	
	/**
	 * FragmentPagerAdapter calls getItem only when the fragment manager does not already hold a
	 * fragment for that position, so each page is normally built once.
	 */
	public class TutorialPagerAdapter extends FragmentPagerAdapter {
	    TutorialPagerAdapter(FragmentManager fragmentManager) {
	        super(fragmentManager);
	    }
	 
	    @Override
	    public int getCount() {
	        // Fixed page count, which must agree with the switch in getItem, the five indicators
	        // added in onCreate and the loop in updateIndicators.
	        return 5;
	    }
	 
	    @Override
	    public Fragment getItem(int position) {
	    	Fragment fragment;
	    	
	        // Positions 0 to 3 are plain pages, and 4 is the page with the finishing button. Any
	        // other position falls back to the first page.
	        switch(position) {
	            case 0:
	            	fragment = TutorialOneFragment.newInstance();
	                break;
	            case 1:
	            	fragment = TutorialTwoFragment.newInstance();
	                break;
	            case 2:
	            	fragment = TutorialThreeFragment.newInstance();
	                break;
	            case 3:
	            	fragment = TutorialFourFragment.newInstance();
	                break;
	            case 4:
	            	fragment = GetStartedFragment.newInstance();
	                break;
	            default:
	            	fragment = TutorialOneFragment.newInstance();
	                break;
	        }
	 
	        return fragment;
	    }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        preferences = getSharedPreferences("TutorialPreferences", MODE_PRIVATE);
        // The flag defaults to false, so a fresh install shows the tutorial; finishTutorial is
        // what sets it to true.
        boolean completedTutorial = preferences.getBoolean("tutorial_completed", false);
        
        if (completedTutorial) {
        	// A completed tutorial goes straight to the token list, and this activity is finished
        	// so that Back does not return to it.
        	startActivity(new Intent(this, TokenListActivity.class));
        	finish();
        }
        
        setContentView(R.layout.activity_tutorial);
        
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager()); 
        // These adds must follow page order, because updateIndicators indexes this list by page
        // number.
        indicators.add((ImageButton)findViewById(R.id.indicator0));
        indicators.add((ImageButton)findViewById(R.id.indicator1));
        indicators.add((ImageButton)findViewById(R.id.indicator2));
        indicators.add((ImageButton)findViewById(R.id.indicator3));
        indicators.add((ImageButton)findViewById(R.id.indicator4));

        pager = (ViewPager)findViewById(R.id.pagerTutorial);
        pager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive. With five pages, all of
        // them stay created once the user is on page 1 or later.
        pager.setOffscreenPageLimit(3);
        // setOnPageChangeListener holds a single listener. Only onPageSelected acts, keeping the
        // highlighted indicator in step with the visible page.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {			
			@Override
			public void onPageSelected(int pageNumber) {
				updateIndicators(pageNumber);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// N/A	
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// N/A
			}
		});
    }
    
    /**
     * Static nested fragments hold no hidden reference to the activity, so the system can recreate
     * them by class name. Each of the four plain pages only inflates its own layout.
     */
    public static class TutorialOneFragment extends Fragment {

        public static TutorialOneFragment newInstance() {
            return new TutorialOneFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
        		Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tutorial_one, container, false);
        }
    }
    
    public static class TutorialTwoFragment extends Fragment {

        public static TutorialTwoFragment newInstance() {
            return new TutorialTwoFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
        		Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tutorial_two, container, false);
        }
    }
    
    public static class TutorialThreeFragment extends Fragment {

        public static TutorialThreeFragment newInstance() {
            return new TutorialThreeFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
        		Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tutorial_three, container, false);
        }
    }
    
    public static class TutorialFourFragment extends Fragment {

        public static TutorialFourFragment newInstance() {
            return new TutorialFourFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
        		Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tutorial_four, container, false);
        }
    }
    
    /**
     * The last page, whose button completes the tutorial.
     */
    public static class GetStartedFragment extends Fragment {
        public static GetStartedFragment newInstance() {
            return new GetStartedFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tutorial_five, container, false);
            // The click on this button is the only path in the activity that marks the tutorial
            // done.
            rootView.findViewById(R.id.buttonGetStarted).setOnClickListener(v -> finishTutorial(v));
            return rootView;
        }

        /**
         * Starts the token list from the application context, sets the completion flag through the
         * shared static preferences, then finishes the hosting activity. apply() commits to memory
         * at once and writes to disk asynchronously. preferences must already have been set by
         * TutorialActivity.onCreate, or edit() throws NullPointerException.
         */
        private void finishTutorial(View v) {
            Context appCtx = LoginTCApplication.getContext();
            startActivity(new Intent(appCtx, TokenListActivity.class));
            preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("tutorial_completed", true);
            preferencesEditor.apply();
            getActivity().finish();
        }
    }
}
