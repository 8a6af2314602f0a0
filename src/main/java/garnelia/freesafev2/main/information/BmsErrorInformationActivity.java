/*
 * Shows the details of one BMS error in a WebView. It finds the error by its BMS index in the
 * locally stored error list and titles the toolbar with its name. It then asks the remote API for
 * the same error and renders the description as HTML. The local copy kept in the bmsError field is
 * the fallback when the request fails, returns a non-success code or no body, or the device runs
 * below Android N. Either callback hides the loading spinner.
 */
package garnelia.freesafev2.main.information;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import garnelia.freesafev2.BaseActivity;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.utils.PrefUtils;

import co.lanterel.android.ionbmsmanager.IonApiUtils;
import co.lanterel.android.ionbmsmanager.data.model.BmsError;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BmsErrorInformationActivity extends BaseActivity {

    /**
     * Carries the BMS index from launch to onCreate, where it is matched against getBmsIndex
     * rather than used as a list position.
     */
    private static final String EXTRA_BMS_ERROR_INDEX = "EXTRA_BMS_ERROR_INDEX";

    private List<BmsError> arrayBmsErrors;

    private WebView wb_error_info;
    private Toolbar toolbar;
    private TextView tv_toolbarTitle;
    private BmsError bmsError;
    private ProgressBar pb_contentLoading;

    private int bmsErrorId = -1;

    public static void launch( Activity activity, int bmsErrorId) {
        Intent intent = new Intent(activity, BmsErrorInformationActivity.class);
        intent.putExtra(EXTRA_BMS_ERROR_INDEX, bmsErrorId);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bms_error_information);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //add the function to perform the home button
        getSupportActionBar().setDisplayShowHomeEnabled(true); //add the home button on title
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        tv_toolbarTitle = findViewById(R.id.tv_toolbarTitle);
        pb_contentLoading = findViewById(R.id.pb_contentLoading);

        wb_error_info = findViewById(R.id.wb_error_info);
        wb_error_info.setBackgroundColor(Color.TRANSPARENT);
        // Scripts inside a description are not run, so it renders as static markup only.
        wb_error_info.getSettings().setJavaScriptEnabled(false);

        arrayBmsErrors = PrefUtils.getBmsErrorMap(this);

        // This gives -1 when the extra is absent, so nothing matches unless a stored error has
        // index -1.
        int index = getIntent().getIntExtra(EXTRA_BMS_ERROR_INDEX, -1);
        // The loop does not break, so if several stored errors share the index, the last one wins.
        for (int i = 0; i < arrayBmsErrors.size() ; i ++ ) {
            if (arrayBmsErrors.get(i).getBmsIndex() == index) {
                bmsError = arrayBmsErrors.get(i);
            }
        }

        tv_toolbarTitle.setText(bmsError.getName());

        // The request is sent after the title is set, and its callbacks fill the WebView later.
        getBmsError(index);
    }

    public void getBmsError(int id) {
        // A service is built for every call, and the error id becomes part of the request.
        Call<BmsError> call = IonApiUtils.getIonApiService("API_USERNAME", "API_PASSWORD").getBmsError(id);
        call.enqueue(new Callback<BmsError>() {
            @Override
            public void onResponse(Call<BmsError> call, Response<BmsError> response) {
                if (response.isSuccessful()) {
                    BmsError bmsError = response.body();
                    if (bmsError != null) {
                        // The fetched description is only used on Android N and later; older
                        // devices show the local copy even after a successful response.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            setWebViewContent(bmsError);
                        else
                            loadLocalBmsError();
                    }
                    else
                    {
                        loadLocalBmsError();
                    }
                }
                else
                {
                    loadLocalBmsError();
                }

                // This runs after every branch above, so the spinner hides whether or not the
                // fetch produced content.
                pb_contentLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<BmsError> call, Throwable t) {
                loadLocalBmsError();
                pb_contentLoading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts exactly like the back button.
        onBackPressed();
        return true;
    }

    public void setWebViewContent(BmsError bmsError) {
        // The description is appended unescaped, so its HTML tags are interpreted. The style block
        // loads a font from the app's assets and justifies the body text.
        String content = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/gotham_medium.otf\")}body {font-family: MyFont;font-size: medium;text-align: justify;}</style></head><body>";
        content += bmsError.getDescription();
        content += "</body></html>";

        // With a null base URL, relative links in the description have no origin to resolve
        // against; the empty string is the history URL.
        wb_error_info.loadDataWithBaseURL(null, content, "text/html", "UTF-8", "");
    }

    public void loadLocalBmsError() {
        // This renders the error resolved in onCreate, not anything from the network response.
        setWebViewContent(bmsError);
    }
}
