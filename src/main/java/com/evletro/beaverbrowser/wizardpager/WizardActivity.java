/*
 * Runs the wizard flow. A subclass supplies the model and the finish action, and this class wires
 * a ViewPager, a step strip and Prev/Next buttons to the model's pages. Whenever a page reports a
 * change, it recomputes the cut-off (the first invalid page), shrinks or grows the pager to end
 * there, and updates the buttons. This lets the user swipe up to and onto the first unfilled page
 * but not past it. Page state goes into the saved bundle and is restored before the pages are
 * read.
 */
package com.evletro.beaverbrowser.wizardpager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evletro.beaverbrowser.R;
import com.evletro.beaverbrowser.wizardpager.wizard.model.AbstractWizardModel;
import com.evletro.beaverbrowser.wizardpager.wizard.model.Page;
import com.evletro.beaverbrowser.wizardpager.wizard.model.PageListener;
import com.evletro.beaverbrowser.wizardpager.wizard.ui.PageFragmentCallbacks;
import com.evletro.beaverbrowser.wizardpager.wizard.ui.StepPagerStrip;

import java.util.List;

/**
 * The screen both wizards share: the step strip, a pager over the model's pages and the
 * previous/next buttons. Next is enabled only while the current page is valid, and the pager
 * holds no page behind the first invalid one.
 */
public abstract class WizardActivity extends AppCompatActivity implements PageFragmentCallbacks, PageListener {
    protected AbstractWizardModel wizardModel;
    private List<Page> pages;
    private ViewPager pager;
    private WizardPagerAdapter pagerAdapter;
    private StepPagerStrip stepPagerStrip;
    private Button prevButton;
    private Button nextButton;

    protected abstract AbstractWizardModel createModel();

    // Runs when Next is pressed on the last page.
    protected abstract void onFinishWizard();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The model must exist before super.onCreate, which brings back page fragments that look
        // up their pages.
        wizardModel = createModel();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        if (savedInstanceState != null) {
            // Restored before the listener is added and before the page list is read, so the pages
            // and the first cut-off see the saved answers.
            wizardModel.restoreState(savedInstanceState.getBundle("model"));
        }
        wizardModel.addListener(this);
        pages = wizardModel.getAllPages();

        pagerAdapter = new WizardPagerAdapter(getFragmentManager());
        // Set before setAdapter, so the pager's first page count already reflects the restored
        // data.
        pagerAdapter.cutOffPage = cutOffPage();
        pager = (ViewPager) findViewById(R.id.wizard_pager);
        pager.setAdapter(pagerAdapter);

        stepPagerStrip = (StepPagerStrip) findViewById(R.id.wizard_strip);
        stepPagerStrip.setPageCount(pages.size());
        stepPagerStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // Clamps strip taps to the pages that can be reached; for example, with 4 pages
                // and page 1 invalid the count is 2, so tapping step 3 selects item 1.
                pager.setCurrentItem(Math.min(pagerAdapter.getCount() - 1, position));
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                stepPagerStrip.setCurrentPage(position);
                updateBottomBar();
            }
        });

        prevButton = (Button) findViewById(R.id.wizard_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        nextButton = (Button) findViewById(R.id.wizard_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares against the full page list, not the adapter count, so Finish appears
                // only on the model's real last page.
                if (pager.getCurrentItem() == pages.size() - 1) {
                    onFinishWizard();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        updateBottomBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("model", wizardModel.saveState());
    }

    @Override
    public Page findPage(String key) {
        return wizardModel.findPage(key);
    }

    @Override
    public void onPageChanged(Page page) {
        int cutOffPage = cutOffPage();
        // Notifies the adapter only when the cut-off actually moves, so typing on a page does not
        // rebuild the other fragments on every keystroke.
        if (pagerAdapter.cutOffPage != cutOffPage) {
            pagerAdapter.cutOffPage = cutOffPage;
            pagerAdapter.notifyDataSetChanged();
        }
        updateBottomBar();
    }

    // The first invalid page, or the last page when all are valid.
    private int cutOffPage() {
        for (int i = 0; i < pages.size(); i++) {
            if (!pages.get(i).isValid()) {
                return i;
            }
        }
        return pages.size() - 1;
    }

    private void updateBottomBar() {
        int position = pager.getCurrentItem();
        nextButton.setText(position == pages.size() - 1 ? R.string.wizard_finish : R.string.wizard_next);
        // The current position is always below cutOffPage + 1, so it indexes a real page; on an
        // invalid page Next stays disabled.
        nextButton.setEnabled(pages.get(position).isValid());
        // On the first page Prev is hidden but still takes up space, so the bar layout does not
        // shift.
        prevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private final class WizardPagerAdapter extends FragmentPagerAdapter {
        private int cutOffPage;
        private Object primaryItem;

        WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position).createFragment();
        }

        @Override
        public int getCount() {
            // The first invalid page itself is included, so the user can reach it and fill it in.
            return cutOffPage + 1;
        }

        // The shown page stays; the others are rebuilt when the cut-off moves.
        @Override
        public int getItemPosition(Object object) {
            return object == primaryItem ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Remembered so getItemPosition can keep the visible fragment when
            // notifyDataSetChanged runs.
            primaryItem = object;
        }
    }
}
