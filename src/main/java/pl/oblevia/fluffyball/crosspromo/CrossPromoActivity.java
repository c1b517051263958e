/*
 * Shows the cross promo wall as a full-screen list and opens a tapped item's link. onCreate passes
 * itself as context to the shared CrossPromoLogic, stores the built-in set when none is loaded,
 * and starts a download when the set is stale. The logic then calls refreshData each time it reads
 * a set from file, so the list is rebuilt after a download too.
 */
package pl.oblevia.fluffyball.crosspromo;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;

import java.util.List;

import pl.oblevia.fluffyball.free.R;

public class CrossPromoActivity extends ListActivity implements CrossPromoRefreshable, AdapterView.OnItemClickListener {
    private CrossPromoLogic crossPromoLogic;
    private List<CrossPromoItem> rowItems;
    private ImageButton btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window calls come before setContentView, because the title feature can only be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cross_promo);

        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new ButtonCloseOnClickListener());

        String appId = CrossPromoConsts.appId;
        crossPromoLogic = CrossPromoLogic.getInstance();
        crossPromoLogic.initialize(appId, this);

        // This is still null only when no saved file could be read and the singleton held no set;
        // saving the initial set writes it, rereads it and redraws the list.
        if (crossPromoLogic.getCrossPromoSet() == null) {
            //create initial data
            crossPromoLogic.saveCrossPromoSet(CrossPromoSet.initial(appId));
        }

        if (crossPromoLogic.ifDownloadNewData())
            crossPromoLogic.downloadData();

        getListView().setOnItemClickListener(this);

        refreshData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items without a link are ignored; position indexes rowItems, which is the same list
        // given to the adapter.
        if (rowItems.get(position).url != null && rowItems.get(position).url.length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(rowItems.get(position).url));
            startActivity(browserIntent);
        }
    }

    @Override
    public void refreshData() {
        // Only the wall list is shown here; the launcher and settings lists are not used.
        rowItems = crossPromoLogic.getCrossPromoSet().wall;

        CrossPromoListViewAdapter adapter = new CrossPromoListViewAdapter(this, R.layout.custom_list_item, rowItems);

        setListAdapter(adapter);
    }

    private class ButtonCloseOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }
}
