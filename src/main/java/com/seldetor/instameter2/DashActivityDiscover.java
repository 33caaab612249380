/*
 * Shows a grid of discover entries, first from the local cache and then from the backend. loadData
 * clears the grid, reads cached rows on helper.executorService into fresh lists, and hands them to
 * the fields and the grid adapter on the main thread. It then posts a "disc" request. A reply with
 * code 200 is parsed in the background, written row by row with insertDiscover, and handed over in
 * the same way. Both passes set helper.isFeed and helper.isFeedTime from the entry whose id
 * matches helper.id. Grid clicks map the tapped cell back to a list index around the extra cell at
 * dataPlus.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.arasthel.asyncjob.AsyncJob;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import cz.msebera.android.httpclient.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashActivityDiscover extends Fragment{
	private Helper helper;
	private Activity activity;
	private View view;
	private GridView grid;
	/**
	 * Parallel lists: index i in each list describes the same entry. setData replaces all of them
	 * together, so the indexes stay aligned.
	 */
	private ArrayList<String> dataPics = new ArrayList<String>(),
			dataNames = new ArrayList<String>(),
			dataMsgs = new ArrayList<String>(),
			dataFollows = new ArrayList<String>(),
			dataFollowed = new ArrayList<String>(),
			dataRanks = new ArrayList<String>(),
			dataIds = new ArrayList<String>();
	/**
	 * The number of entries whose plus flag is 1. The adapter receives it, and the click handler
	 * treats the grid cell at this position as the extra non-data cell.
	 */
	private int dataPlus;
	private DashActivityDiscoverGridAdapter adapter_feed;

	public DashActivityDiscover() {}

	public static DashActivityDiscover newInstance() {
		return new DashActivityDiscover();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		helper = ((MainActivity) activity).gethelper();
		// dataPlus is 0 here; the adapter receives the live lists, which loadData later replaces.
		adapter_feed = new DashActivityDiscoverGridAdapter(activity, dataPlus, dataPics, dataRanks, dataNames);
	}
	
	/**
	 * Empties the current lists in place and resets dataPlus, then pushes them to the adapter, so
	 * the grid shows nothing until a load hands over new lists.
	 */
	public void clearData() {
		dataPics.clear();
		dataNames.clear();
		dataMsgs.clear();
		dataFollows.clear();
		dataFollowed.clear();
		dataRanks.clear();
		dataIds.clear();
		dataPlus = 0;
		if (adapter_feed != null)
			adapter_feed.updateDatas(dataPlus, dataPics, dataRanks, dataNames);
	}
	
	/** Takes the lists that a load filled in the background; runs on the main thread, where the grid reads them. */
	private void setData(ArrayList<String> pics, ArrayList<String> names, ArrayList<String> msgs, ArrayList<String> follows,
			ArrayList<String> followed, ArrayList<String> ranks, ArrayList<String> ids, int plus) {
		dataPics = pics;
		dataNames = names;
		dataMsgs = msgs;
		dataFollows = follows;
		dataFollowed = followed;
		dataRanks = ranks;
		dataIds = ids;
		dataPlus = plus;
	}
	
	public void loadData(Activity parent) {
		clearData();
		// loadData can run before onCreate. In that case the passed activity supplies both the
		// activity and the helper that the database reads need.
		if (activity == null) {
			activity = parent;
			helper = ((MainActivity) activity).gethelper();
		}
		AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
			@Override
			public void doOnBackground() {
				String newestTime = "0";
				// The rows go to new lists here; the main thread hands them to the grid, which
				// reads the lists it shows there.
				final ArrayList<String> pics = new ArrayList<String>(), names = new ArrayList<String>(), msgs = new ArrayList<String>(),
						followsList = new ArrayList<String>(), followedList = new ArrayList<String>(), ranks = new ArrayList<String>(), ids = new ArrayList<String>();
				int plusCount = 0;
				Cursor curs = helper.db.getDiscover();
				while (curs.moveToNext()) {
					String pic = curs.getString(curs.getColumnIndex("p"));
					String name = curs.getString(curs.getColumnIndex("n"));
					String time =curs.getString(curs.getColumnIndex("t"));
					if (newestTime.equals("0"))
						newestTime = time;
					String msg = curs.getString(curs.getColumnIndex("m"));
					String follows = curs.getString(curs.getColumnIndex("f"));
					String followed = curs.getString(curs.getColumnIndex("fb"));
					int plus = curs.getInt(curs.getColumnIndex("pl"));
					int rank = curs.getInt(curs.getColumnIndex("r"));
					// The id column holds the user id before the first ":". split returns the
					// whole value when there is no colon.
					String friend = curs.getString(curs.getColumnIndex("id")).split(":")[0];
					// isFeed becomes plus + 1 for the user's own entry: a plus of 0 gives 1 and a
					// plus of 1 gives 2. It is reset to 0 below when the user is absent, so 0
					// means no own entry.
					if (friend.equals(helper.id)) {
						helper.isFeed = plus + 1;
						helper.isFeedTime = Long.parseLong(time);
					}
					pics.add(pic);
					names.add(name);
					msgs.add(msg);
					followsList.add(follows);
					followedList.add(followed);
					ranks.add(rank + "");
					ids.add(friend);
					if (plus == 1)
						plusCount++;
				}
				curs.close();
				if (!ids.contains(helper.id))
					helper.isFeed = 0;
				// The count is copied into a final local because the main-thread job below
				// captures it, and the loop variable is reassigned.
				final int plusRows = plusCount;
				AsyncJob.OnMainThreadJob job2 = new AsyncJob.OnMainThreadJob() {
					@Override
					public void doInUIThread() {
						setData(pics, names, msgs, followsList, followedList, ranks, ids, plusRows);
						// adapter_feed is still null only if onCreate never ran, so the adapter is
						// created here with the loaded lists.
						if (adapter_feed != null)
							adapter_feed.updateDatas(dataPlus, dataPics, dataRanks, dataNames);
						else
							adapter_feed = new DashActivityDiscoverGridAdapter(activity, dataPlus, dataPics, dataRanks, dataNames);
						// The request carries the type "disc", the backend token and the user id.
						// It is sent only after the cached rows have been handed to the grid.
						RequestParams params = new RequestParams();
						params.add("t", "disc");
						params.add("t2", helper.tokenBack);
						params.add("id", helper.id);
						RestClient.post("https://backend.example/api_back", params, new JsonHttpResponseHandler() {
		                    @Override
		                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
		                    	// Parsing and database writes run as a background job on
		                    	// helper.executorService.
		                    	AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
		    						@Override
		    						public void doOnBackground() {
		    		                	try {
		    								// The code field is read as text and parsed. A
		    								// non-numeric value lands in the NumberFormatException
		    								// handler, and nothing changes.
		    								int code = Integer.parseInt(response.get("code").toString());
		    								if (code == 200) {
		    									// Lists are replaced only after a successful
		    									// response, so a failed request keeps the cached
		    									// rows; new lists are filled here and handed to
		    									// the grid on the main thread.
		    									final ArrayList<String> pics = new ArrayList<String>(), names = new ArrayList<String>(), msgs = new ArrayList<String>(),
		    											followsList = new ArrayList<String>(), followedList = new ArrayList<String>(), ranks = new ArrayList<String>(), ids = new ArrayList<String>();
		    									int plusCount = 0;
		    									JSONArray data;
		    									data = response.getJSONArray("data");
		    									// All inserts for this reply run between
		    									// startTransaction here and endTransaction after the
		    									// loop.
		    									helper.db.startTransaction();
		    									for (int i = 0; i < data.length(); i++) {
		    										JSONObject obj = data.getJSONObject(i);
		    										final String user = obj.getString("id");
		    										final String pic = obj.getString("pic");
		    										final String name = obj.getString("name");
		    										final String time = obj.getString("time");
		    										String msg = obj.getString("message");
		    										String follows = obj.getString("following");
		    										String followed = obj.getString("followed_by");
		    										String plus = obj.getString("plus");
		    										String rank = obj.getString("rank");
		    										pics.add(pic);
		    										names.add(name);
		    										msgs.add(msg);
		    										followsList.add(follows);
		    										followedList.add(followed);
		    										ranks.add(rank);
		    										ids.add(user);
		    										if (plus.equals("1"))
		    											plusCount++;
		    										// This applies the same isFeed rule as the cached
		    										// pass, using the reply's plus and time values.
		    										if (user.equals(helper.id)) {
														helper.isFeed = Integer.parseInt(plus) + 1;
														helper.isFeedTime = Long.parseLong(time);
													}
		    										// rank and plus arrive as strings and must parse as
		    										// integers before they are stored. A bad value
		    										// aborts the remaining entries through the
		    										// NumberFormatException handler.
		    										helper.db.insertDiscover(user, name, pic, follows, followed, msg, Integer.parseInt(rank), time, Integer.parseInt(plus));
		    									}
		    									helper.db.endTransaction();
		    									if (!ids.contains(helper.id))
		    										helper.isFeed = 0;
		    									final int plusRows = plusCount;
		    									AsyncJob.OnMainThreadJob job = new AsyncJob.OnMainThreadJob() {
													@Override
													public void doInUIThread() {
														setData(pics, names, msgs, followsList, followedList, ranks, ids, plusRows);
														adapter_feed.updateDatas(dataPlus, dataPics, dataRanks, dataNames);
													}
												};
												AsyncJob.doOnMainThread(job);
		    								} else {
		    									// Any code other than 200 goes to the generic
		    									// handler, so nothing is stored or shown from this
		    									// reply.
		    									throw new Exception();
		    								}
		    					        } catch (NumberFormatException e) {
		    								e.printStackTrace();
		    							} catch (JSONException e) {
		    								e.printStackTrace();
		    							} catch (Exception e) {
		    								e.printStackTrace();
		    							}
		    						}
		                    	};
		                    	// If the executor rejects the job, the exception is only printed
		                    	// and this reply is dropped.
		                    	try {
									AsyncJob.doInBackground(job, helper.executorService);
								} catch (RejectedExecutionException e) {
									e.printStackTrace();
								}
		                    }
		                    
		                    // An HTTP failure does nothing, and the grid keeps showing the cached
		                    // rows.
		                    @Override
		                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		                    }
		                });
					}
				};
				AsyncJob.doOnMainThread(job2);
			}
		};
		try {
			// If this first job is rejected, the grid stays in the empty state that clearData
			// left.
			AsyncJob.doInBackground(job, helper.executorService);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dash_activity_discover_fragment, container, false);
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setTypeface(helper.fontMedium);
		TextView tv2 = (TextView) view.findViewById(R.id.text2);
		tv2.setTypeface(helper.fontRegular);
		tv2.setOnClickListener(null);
		// Tapping the second text triggers the same toggleDiscover(1) call as the extra grid cell.
		tv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) activity).toggleDiscover(1);
			}
		});
		grid = (GridView) view.findViewById(R.id.grid);
		grid.setAdapter(null);
		grid.setAdapter(adapter_feed);
		grid.setOnItemClickListener(null);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				int dataPos = position;
				// The cell at dataPlus is not a data item; later cells are shifted by one
				if (position == dataPlus)
					((MainActivity) activity).toggleDiscover(1);
				else {
					// Example with dataPlus 2: positions 0 and 1 map to indexes 0 and 1, position
					// 2 is the extra cell, and position 3 maps to index 2.
					if (position > dataPlus)
						dataPos--;
					((MainActivity) activity).generateDetails(dataNames.get(dataPos), dataPics.get(dataPos), dataMsgs.get(dataPos), dataFollows.get(dataPos), dataFollowed.get(dataPos), dataRanks.get(dataPos), dataIds.get(dataPos));
				}
			}
		});
		return view;
	}
}
