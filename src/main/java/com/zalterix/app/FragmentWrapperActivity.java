package com.zalterix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.zalterix.amino.R;

/**
 * A screen that shows one fragment, named by the intent, with the intent's extras as its arguments.
 */
public class FragmentWrapperActivity extends NVActivity {
    public static final String KEY_FRAGMENT = "fragment";

    /**
     * An intent that opens the fragment class in this activity; extras added to it reach the fragment.
     */
    public static Intent intent(Class<?> fragmentClass) {
        return new Intent().setClassName(R.class.getPackage().getName(), FragmentWrapperActivity.class.getName())
                .putExtra(KEY_FRAGMENT, fragmentClass.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(KEY_FRAGMENT), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, KEY_FRAGMENT).commit();
        }
    }
}
