package syrono.reader.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import syrono.reader.billing.BillingManager;

/**
 * Screen hosting one view, named by the "ViewClass" extra (SettingsView, SubscribeView, HelpView,
 * PopWebview), under an ActionBarView header whose Back closes the screen.
 */
public class AppActivity extends BaseActivity implements ActionBarView.BackListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view;
        try {
            // The view gets this activity as its context: SubscribeView hands it to billing as an
            // Activity, and PopWebview reads the "url" extra from its intent.
            view = (View) Class.forName(getIntent().getStringExtra("ViewClass"))
                    .getConstructor(Context.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        setContentView(view);

        ActionBarView headerView = new ActionBarView(this);
        headerView.setListener(this);
        if (view instanceof TitleProvider)
            headerView.setTitle(((TitleProvider) view).getTitle());
        getSupportActionBar().setCustomView(headerView);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    public void onBackClick() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BillingManager.subscribe starts the purchase flow from this activity with request code 30001.
        if (requestCode == 30001)
            BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
