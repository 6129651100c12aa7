package net.zenrevia.ripdialer.ui;

/**
 * Shows the top-up page whose address the server gave, passed in the "topupurl" extra.
 */
public class TopUpActivity extends RatesActivity {

    /**
     * Same page setup as RatesActivity; only the extra differs.
     */
    @Override
    protected String getUrl() {
        return getIntent().getStringExtra("topupurl");
    }
}
