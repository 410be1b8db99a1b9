package com.welmenex.irib.market.product;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Writes a comment on a product with the user's rate; closes once the server has it.
 */
public class ProductReviewActivity extends BetterActivity implements View.OnClickListener,
        ApiTask.ApiTaskListener {

    int productId;
    RatingBar rateBar;
    EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_review);
        productId = getIntent().getIntExtra("productID", 0);
        rateBar = (RatingBar) findViewById(R.id.review_rate_bar);
        rateBar.setRating(getIntent().getFloatExtra("initialRate", 0));
        textView = (EditText) findViewById(R.id.review_edit_text);
        findViewById(R.id.review_send_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String text = textView.getText().toString().trim();
        if (text.isEmpty()) {
            showToast(R.string.review_empty, ToastType.WARNING);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("product", String.valueOf(productId));
        params.put("rate", String.valueOf(rateBar.getRating()));
        params.put("text", text);
        new ApiTask(this, ProfileHelper.addAuthParams(this, params), 15, this, true)
                .request(BetterActivity.activityName, false, 0);
    }

    @Override
    public void onResponse(int index, JSONObject response) {
        finish();
    }

    @Override
    public boolean handleNetworkError(int index, boolean canRetry) {
        return false;
    }

    @Override
    public boolean handleNoInternet(int index) {
        return false;
    }
}
