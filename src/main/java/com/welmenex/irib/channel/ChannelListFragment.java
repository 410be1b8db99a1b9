/*
 * Shows the channels of one type and category in a grid and passes a picked channel on. After the
 * view is built, refreshChannels either rebinds a list it already holds or calls loadChannels,
 * which asks the API for that table and category. onResponse parses the streamlist array into
 * channels and binds a ChannelsAdapter over that same list. On a network failure the progress is
 * hidden and either a retryable error is shown in list_container or the empty notice appears;
 * onRetry clears the error and refreshes. A click either returns the channel to the caller when
 * opened from a widget, or opens ChannelActivity.
 */
package com.welmenex.irib.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.channel.model.Channel;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.ConnectionErrorHelper;
import com.welmenex.irib.network.RetryListener;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelListFragment extends BaseFragment implements ChannelsAdapter.OnChannelClickListener,
                                                                        ApiTask.ApiTaskListener, RetryListener {
  /**
   * Channel type from the arguments; 0, and any value other than 1, 2 or 3, loads the tv table.
   */
  int chType;
  /**
   * Category sent as the cat parameter; ChannelTabsFragment passes the section index plus one, so
   * the first tab asks for category 1.
   */
  int chCat;
  boolean calledFromWidget;
  /**
   * Created by refreshChannels, and passed by reference to each ChannelsAdapter built in
   * bindChannelsAdapter.
   */
  List<Channel> channels;

  private RecyclerView channelsList;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container) {
    View v = inflater.inflate(R.layout.fragment_list_recycler, container, false);
    channelsList = (RecyclerView) v.findViewById(R.id.base_list);
    channelsList.setHasFixedSize(true);
    // The column count comes from a resource, so it can differ between device configurations.
    GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(),
            getResources().getInteger(R.integer.cards_span_count));
    channelsList.setLayoutManager(mLayoutManager);
    initViews(v);
    refreshChannels();
    return v;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      chType = args.getInt("chType", 0);
      chCat = args.getInt("chCat", 0);
      calledFromWidget = args.getBoolean("calledFromWidget", false);
    }
  }

  @Override
  public boolean handleNetworkError(int requestType, boolean canRetry) {
    hideProgress();
    // A retryable failure shows the error view with this fragment as the RetryListener; otherwise
    // only the empty-list notice is shown.
    if (canRetry) {
      ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this,
                                                R.id.list_container, false);
    } else {
      getView().findViewById(R.id.list_empty_info).setVisibility(View.VISIBLE);
    }
    return true;
  }

  @Override
  public boolean handleNoInternet(int requestType) {
    hideProgress();
    ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this,
            R.id.list_container, true);
    return true;
  }

  @Override
  public void onRetry() {
    ConnectionErrorHelper.hideConnectionError(getChildFragmentManager());
    refreshChannels();
  }

  @Override
  public void onItemClick(int position) {
    // The position comes from the view holder and indexes the same list the adapter shows.
    Channel channel = channels.get(position);
    Intent i = new Intent();
    i.putExtra("chID", channel.id);
    // From a widget, the chosen id and icon go back as the activity result and the activity
    // closes; otherwise ChannelActivity opens with the id and the type.
    if (calledFromWidget) {
      i.putExtra("chIcon", channel.icon);
      getActivity().setResult(Activity.RESULT_OK, i);
      getActivity().finish();
    } else {
      i.setClass(getActivity(), ChannelActivity.class);
      i.putExtra("chType", chType);
      startActivity(i);
    }
  }

  private void refreshChannels() {
    // The list is null before the first refresh. An empty list means nothing has been loaded yet,
    // so a request is made; a filled one is rebound without a request.
    if (channels == null) {
      channels = new ArrayList<>();
    }

    if (channels.size() > 0) {
      bindChannelsAdapter();
    } else {
      loadChannels(true);
    }
  }

  private void loadChannels(boolean useCache) {
    showProgress();
    Map<String, String> params = new HashMap<>();
    String tbl;
    // Maps the type to a table name: 1 is radio, 2 webcam, 3 provider, anything else tv. For
    // example, chType 2 with chCat 4 sends table=webcam and cat=4.
    switch (chType) {
      case 1:
        tbl = "radio";
        break;
      case 2:
        tbl = "webcam";
        break;
      case 3:
        tbl = "provider";
        break;
      default:
        tbl = "tv";
        break;
    }
    params.put("table", tbl);
    params.put("cat", String.valueOf(chCat));
    ApiTask request = new ApiTask(getActivity(), params, 25, this, false);
    // With useCache false the cached answer is dropped first; else one kept for 1440 minutes may
    // serve.
    request.request(BetterActivity.getActivityName(), useCache, 1440);
  }

  private void bindChannelsAdapter() {
    channelsList.setAdapter(new ChannelsAdapter(getActivity(), channels, this));
  }

  @Override
  public void onResponse(int requestType, JSONObject response) {
    hideProgress();
    // The list is cleared before parsing; a malformed response shows the error with retry instead
    // of the channels parsed before it.
    channels.clear();
    try {
      // A missing streamlist leaves the list empty, and that empty list is still bound.
      JSONArray channelsArray = response.optJSONArray("streamlist");
      if (channelsArray != null) {
        for (int i = 0; i < channelsArray.length(); i++) {
          JSONObject channelObj = channelsArray.getJSONObject(i);
          Channel channel = new Channel();
          channel.parse(channelObj, chType);
          channels.add(channel);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      channels.clear();
      handleNetworkError(requestType, true);
      return;
    }
    bindChannelsAdapter();
  }

  @Override
  protected void reload() {
    // A pull-to-refresh drops the cached answer, since useCache is false, and fetches afresh.
    loadChannels(false);
  }
}
