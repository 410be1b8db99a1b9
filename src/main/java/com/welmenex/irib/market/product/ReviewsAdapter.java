/*
 * Turns a list of reviews into a recycler list whose position 0 is a rating header and whose later
 * positions show the reviews, shifted by one. Each review card holds a ViewFlipper. Tapping the
 * card advances it, and the vote and report buttons flip it back while also reporting the review's
 * index to the listener. The header passes rating bar changes and review button taps to the same
 * listener. The list is held by reference, so a caller that changes it and calls
 * notifyDataSetChanged sees its changes.
 */
package com.welmenex.irib.market.product;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welmenex.irib.market.model.Invoice;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

/**
 * The raw adapter type is why holders are cast in onBindViewHolder.
 */
public final class ReviewsAdapter extends RecyclerView.Adapter {

  private Context context;
  private List<Invoice> reviews;
  private ReviewActionListener listener;

  public ReviewsAdapter(Context context, List<Invoice> reviews, ReviewActionListener listener) {
    this.context = context;
    this.reviews = reviews;
    this.listener = listener;
  }

  public static final class ReviewHolder extends BaseReviewHolder implements View.OnClickListener {

    TextView text, ownerName, time, points;
    RatingBar rate;
    ImageButton posButton, negButton, reportButton, returnButton;
    public ReviewActionListener listener;
    Context context;
    ViewFlipper flipper;

    public ReviewHolder(Context context, View itemView, ReviewActionListener listener) {
      super(itemView);
      this.context = context;
      text = (TextView) itemView.findViewById(R.id.review_text);
      ownerName = (TextView) itemView.findViewById(R.id.review_owner_name);
      time = (TextView) itemView.findViewById(R.id.review_time);
      points = (TextView) itemView.findViewById(R.id.review_points);
      rate = (RatingBar) itemView.findViewById(R.id.review_rate);
      posButton = (ImageButton) itemView.findViewById(R.id.review_pos_btn);
      negButton = (ImageButton) itemView.findViewById(R.id.review_neg_btn);
      reportButton = (ImageButton) itemView.findViewById(R.id.review_report_btn);
      returnButton = (ImageButton) itemView.findViewById(R.id.review_return_btn);
      flipper = (ViewFlipper) itemView.findViewById(R.id.review_flipper);

      this.listener = listener;

      itemView.setOnClickListener(this);
      posButton.setOnClickListener(this);
      negButton.setOnClickListener(this);
      reportButton.setOnClickListener(this);
      returnButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.review_pos_btn:
          // Subtracting one turns an adapter position into a review index, because the header is
          // at 0: adapter position 3 is reviews[2].
          listener.onPositiveVote(getAdapterPosition() - 1);
          flipper.setInAnimation(context, R.anim.from_middle);
          flipper.setOutAnimation(context, R.anim.to_middle);
          // The animation is set before each flip, and a vote or report flips the card back with
          // showPrevious.
          flipper.showPrevious();
          break;
        case R.id.review_neg_btn:
          listener.onNegativeVote(getAdapterPosition() - 1);
          flipper.setInAnimation(context, R.anim.from_middle);
          flipper.setOutAnimation(context, R.anim.to_middle);
          flipper.showPrevious();
          break;
        case R.id.review_report_btn:
          listener.onReport(getAdapterPosition() - 1);
          flipper.setInAnimation(context, R.anim.from_middle);
          flipper.setOutAnimation(context, R.anim.to_middle);
          flipper.showPrevious();
          break;
        // Taps on the card itself and on the return button both end up here and advance the
        // flipper with showNext.
        default:
          flipper.setInAnimation(context, R.anim.from_middle);
          flipper.setOutAnimation(context, R.anim.to_middle);
          flipper.showNext();
          break;
      }
    }
  }

  public static final class RateHeaderHolder extends BaseReviewHolder
                     implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    RatingBar rateBar;
    Button reviewButton;
    public ReviewActionListener listener;

    public RateHeaderHolder(View itemView, ReviewActionListener listener) {
      super(itemView);
      rateBar = (RatingBar) itemView.findViewById(R.id.user_rate_bar);
      reviewButton = (Button) itemView.findViewById(R.id.user_review_btn);
      reviewButton.setOnClickListener(this);
      rateBar.setOnRatingBarChangeListener(this);
      this.listener = listener;
    }

    @Override
    public void onClick(View v) {
      // The button sends whatever rating the bar holds at that moment.
      listener.onReviewSubmit(rateBar.getRating());
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
      listener.onRatingChanged(rating);
    }
  }

  /**
   * A shared base class gives onCreateViewHolder a single return type for both kinds of holder.
   */
  public static class BaseReviewHolder extends RecyclerView.ViewHolder {
    public BaseReviewHolder(View rootView) {
      super(rootView);
    }
  }

  @Override
  public int getItemCount() {
    // The extra one is the header; a null list still yields the header row.
    int count = 0;
    if (reviews != null) count = reviews.size();
    return count + 1;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    // Only types 0 and 1 come from getItemViewType, so the switch covers every case the adapter
    // produces.
    BaseReviewHolder holder = null;
    switch (type) {
      case 0:
        View header = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_user_rate, parent, false);
        holder = new RateHeaderHolder(header, listener);
        break;
      case 1:
        View review = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.review_card_item, parent, false);
        // The adapter's context is passed on for the flip animations.
        holder = new ReviewHolder(context, review, listener);
        break;
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Only review rows need binding; the header (type 0) keeps its own state.
    BaseReviewHolder brh = (BaseReviewHolder) holder;
    switch (brh.getItemViewType()) {
      case 1:
        // Reviews are offset by the header, as in the holder's click handler.
        Invoice review = reviews.get(position-1);
        ReviewHolder revh = (ReviewHolder) holder;
        revh.ownerName.setText(review.name);
        revh.rate.setRating(review.rate);
        // Positive points show in green and zero or negative points in red; zero points have an
        // empty text anyway.
        revh.points.setTextColor(review.points > 0?
                0xFF00AA00 : 0xFFFF0000);
        revh.points.setText(review.pointsText);
        revh.time.setText(review.time);
        revh.text.setText(review.text);
        // A recycled card may still show another flipper child, so it is reset to the first child.
        if (revh.flipper.getDisplayedChild() > 0) revh.flipper.setDisplayedChild(0);
        break;
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Only position 0 is the header; every other position is a review.
    switch (position) {
      case 0: return 0;
      default: return 1;
    }
  }

  /**
   * The position arguments are review indexes with the header already excluded.
   */
  public interface ReviewActionListener {
    void onReviewSubmit(float rating);
    void onNegativeVote(int position);
    void onPositiveVote(int position);
    void onReport(int position);
    void onRatingChanged(float rating);
  }
}
