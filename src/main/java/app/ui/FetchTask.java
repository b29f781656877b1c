/*
 * Loads data for several screens off the main thread and fills each screen's views, with the
 * integer kind choosing the branch. onPreExecute puts the target screen into a loading state.
 * doInBackground fetches over HTTP and returns a raw string, a parsed JSONObject, a pair of
 * strings or null. onPostExecute then casts that result back for the same kind and renders it, or
 * renders an error. Every branch casts target to one specific activity class, so the kind given to
 * the constructor must match the activity passed with it. Failures in the background are returned
 * as null or as marker strings rather than thrown, and each post-execute branch turns those into
 * its own message.
 */
package app.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.monitor.CandidatesActivity;
import com.norteno.monitor.CatalystActivity;
import com.norteno.monitor.DebateActivity;
import com.norteno.monitor.EtfActivity;
import com.norteno.monitor.MarketActivity;
import com.norteno.monitor.MessageActivity;
import com.norteno.monitor.OptionsFlowActivity;
import com.norteno.monitor.PortfolioActivity;
import com.norteno.monitor.PositionActivity;
import com.norteno.monitor.R;
import com.norteno.monitor.StatsActivity;
import com.norteno.monitor.StrategyActivity;
import com.norteno.monitor.WatchlistActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kinds 0 to 10 each map to one activity class. Any other kind falls through to the default
 * branches, which treat the target as WatchlistActivity. Because the AsyncTask type is raw, params
 * and result are plain Objects and are cast inside each branch.
 */
public final class FetchTask extends AsyncTask {
	/**
	 * Read by all three lifecycle methods and fixed at construction, so the pre, background and
	 * post steps always take the matching branch.
	 */
	public final int kind;
	/**
	 * Supplies inputs to the background step, such as auth headers or the visible stock list. It
	 * also receives every result, and it is held for the whole life of the task.
	 */
	public final BaseActivity target;

	public FetchTask(BaseActivity target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onPreExecute() {
		// Runs on the main thread before doInBackground. Kinds with no case here get only the
		// default super call, so their screens show no loading state from this task.
		switch (kind) {
			case 0: {
				CandidatesActivity activity = (CandidatesActivity) target;
				// Disabling refresh stops a second overlapping load from starting. Branch 0 of
				// onPostExecute re-enables the button on every outcome.
				activity.refreshButton.setEnabled(false);
				activity.emptyText.setText(AppUtils.getLocalized(activity, "loading"));
				activity.emptyText.setVisibility(View.VISIBLE);
				return;
			}
			case 4: {
				super.onPreExecute();
				MarketActivity activity = (MarketActivity) target;
				activity.scanStatus.setText(AppUtils.getLocalized(activity, "market_loading"));
				return;
			}
			case 5: {
				MessageActivity activity = (MessageActivity) target;
				activity.refreshButton.setEnabled(false);
				activity.emptyView.setText(AppUtils.getLocalized(activity, "loading"));
				return;
			}
			case 11: {
				WatchlistActivity activity = (WatchlistActivity) target;
				// The watchlist refresh button may not exist, so it is null-checked here and again
				// in the default branch of onPostExecute.
				if (activity.refreshButton != null) {
					activity.refreshButton.setEnabled(false);
				}
				// Runs before the background quote loop, which then reads activity.visibleStocks
				// on the worker thread.
				activity.applyFilter();
				return;
			}
			default:
				super.onPreExecute();
				return;
		}
	}

	@Override
	public final Object doInBackground(Object[] params) {
		switch (kind) {
			case 0: {
				Void[] unused = (Void[]) params;
				CandidatesActivity activity = (CandidatesActivity) target;
				try {
					// Uses a 20-second timeout. Any exception from fetchUrlOrThrow is logged and
					// becomes null, which branch 0 of onPostExecute shows as a network timeout
					// message.
					return AppUtils.fetchUrlOrThrow(20000, activity, "https://app.backend.example/api/app/candidates?sort=composite&limit=50");
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			case 1: {
				Void[] unused = (Void[]) params;
				HttpURLConnection conn = null;
				try {
					// Unauthenticated GET with 8-second connect and read timeouts. Lines are
					// joined without separators, which still leaves a JSON body parseable.
					URL url = new URL("https://app.backend.example/api/app/catalyst/today");
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder result = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					reader.close();
					return result.toString();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					if (conn != null) conn.disconnect();
				}
			}
			case 2: {
				String[] args = (String[]) params;
				DebateActivity activity = (DebateActivity) target;
				try {
					// The code is URL-encoded so spaces or '&' cannot break the query string. A
					// null or missing args[0] throws, and the catch turns that into null.
					String encoded = URLEncoder.encode(args[0], "UTF-8");
					URL url = new URL("https://app.backend.example/api/app/debate?code=" + encoded);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(15000);
					// The 90-second read timeout is the longest in this task, so this worker can
					// block for up to that long before a stalled response turns into null.
					conn.setReadTimeout(90000);
					// The auth header must be added before getResponseCode, because that call
					// sends the request.
					AppUtils.addAuthHeader(activity, conn);
					// 401 and 403 are returned as marker strings instead of null. This lets branch
					// 2 of onPostExecute tell an expired session and a missing entitlement apart
					// from a network failure.
					if (conn.getResponseCode() == 401) {
						conn.disconnect();
						return "__http_401__";
					}
					if (conn.getResponseCode() == 403) {
						conn.disconnect();
						return "__http_403__";
					}
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					StringBuilder result = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					reader.close();
					conn.disconnect();
					return result.toString();
				} catch (Exception e) {
					// Nothing is logged here. Any other failure becomes null, including an error
					// status whose getInputStream throws an IOException.
					return null;
				}
			}
			case 3: {
				Void[] unused = (Void[]) params;
				try {
					URL url = new URL("https://app.backend.example/api/app/etf");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Uses 10-second timeouts and sends no auth header. As in kinds 1 and 8, the
					// reader decodes with the platform default charset, since none is given.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder result = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					conn.disconnect();
					return result.toString();
				} catch (Exception e) {
					return null;
				}
			}
			case 4: {
				Void[] unused = (Void[]) params;
				try {
					// The body is parsed here on the worker thread, so applyMarket receives a
					// JSONObject. A failed fetch and a non-JSON body both give null.
					return new JSONObject(AppUtils.fetchUrl(10000, "https://app.backend.example/api/market/overview"));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			case 5: {
				Void[] unused = (Void[]) params;
				try {
					// Returns the raw body for branch 5 to parse. Any exception is swallowed and
					// becomes null.
					return AppUtils.fetchUrl(8000, "https://app.backend.example/api/app/messages");
				} catch (Exception e) {
					return null;
				}
			}
			case 6: {
				Void[] unused = (Void[]) params;
				try {
					String json = AppUtils.fetchUrl(15000, "https://app.backend.example/api/app/options/flow");
					// Only the data object is passed on. A missing or non-object data field also
					// yields null, which applyOptionsFlow shows as a load failure.
					return new JSONObject(json).optJSONObject("data");
				} catch (Exception e) {
					Log.e("OptionsFlow", "fetch fail", e);
					return null;
				}
			}
			case 7: {
				Void[] unused = (Void[]) params;
				PortfolioActivity activity = (PortfolioActivity) target;
				try {
					URL url = new URL("https://app.backend.example/api/app/portfolio/risk");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(20000);
					AppUtils.addAuthHeader(activity, conn);
					// The status is read once and reused for both checks.
					int code = conn.getResponseCode();
					// Denial is encoded as a small JSON body instead of a marker string. For
					// example, 403 becomes {"code":403,"msg":"denied"}, so applyPortfolio handles
					// it through the same code check it uses for server errors.
					if (code == 401 || code == 403) {
						conn.disconnect();
						return "{\"code\":" + code + ",\"msg\":\"denied\"}";
					}
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					StringBuilder result = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					reader.close();
					conn.disconnect();
					return result.toString();
				} catch (Exception e) {
					return null;
				}
			}
			case 8: {
				Void[] unused = (Void[]) params;
				try {
					URL url = new URL("https://app.backend.example/api/app/portfolio");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder result = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					conn.disconnect();
					return result.toString();
				} catch (Exception e) {
					return null;
				}
			}
			case 9: {
				Void[] unused = (Void[]) params;
				// Both requests run one after the other on this worker thread. Slot 0 holds the
				// stats body and slot 1 the recent trades body, limited to 30 by the query.
				// applyStats checks each slot for null on its own.
				String[] results = new String[2];
				results[0] = StatsActivity.fetchUrl("https://app.backend.example/api/app/history/stats");
				results[1] = StatsActivity.fetchUrl("https://app.backend.example/api/app/history/trades?limit=30");
				return results;
			}
			case 10: {
				String[] args = (String[]) params;
				StrategyActivity activity = (StrategyActivity) target;
				try {
					// Unlike the other kinds, the whole URL comes from the caller in args[0]. A
					// malformed URL throws and becomes null.
					URL url = new URL(args[0]);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(30000);
					AppUtils.addAuthHeader(activity, conn);
					int code = conn.getResponseCode();
					if (code == 401) {
						conn.disconnect();
						return "__http_401__";
					}
					// A 429 gets its own marker so branch 10 can show a rate-limit toast instead
					// of silently doing nothing.
					if (code == 429) {
						conn.disconnect();
						return "__http_429__";
					}
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					StringBuilder result = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					reader.close();
					conn.disconnect();
					return result.toString();
				} catch (Exception e) {
					return null;
				}
			}
			default: {
				Void[] unused = (Void[]) params;
				WatchlistActivity activity = (WatchlistActivity) target;
				// Handles kind 11 and any other unlisted kind. Each visible item has its own try,
				// so a failed quote for one stock is logged and the loop moves on to the next.
				for (QuoteItem item : activity.visibleStocks) {
					try {
						// Only items whose market is exactly "us" are fetched. An item with a null
						// market throws here, and that failure is caught and logged for that item
						// alone.
						if (!item.market.equals("us")) {
							continue;
						}
						WatchlistActivity.fetchQuote(item);
						activity.fetchRiskReference(item);
					} catch (Exception e) {
						Log.e("WatchlistActivity", "fetch price error for " + item.code, e);
					}
				}
				// Nothing is returned. The default branch of onPostExecute only refreshes the
				// adapter, so this loop's effect reaches the screen only through state held by the
				// items or the activity.
				return null;
			}
		}
	}

	@Override
	public final void onPostExecute(Object result) {
		switch (kind) {
			case 0: {
				String response = (String) result;
				CandidatesActivity activity = (CandidatesActivity) target;
				// The loading flag and the refresh button are reset before any parsing, so every
				// outcome below leaves the screen ready for another refresh.
				activity.loading = false;
				activity.refreshButton.setEnabled(true);
				// filteredItems is used as the parse buffer. It is cleared before the outcome is
				// known, so every error state below shows an empty list along with its message.
				ArrayList<Candidate> tempCandidates = activity.filteredItems;
				tempCandidates.clear();
				if (response == null) {
					activity.emptyText.setText("\u26a0\ufe0f Network timeout\nTap Refresh to retry");
					activity.emptyText.setVisibility(View.VISIBLE);
					activity.candidateAdapter.notifyDataSetChanged();
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					// optInt returns 0 when code is missing, so a response with no code field is
					// treated as success.
					if (json.optInt("code") != 0) {
						activity.emptyText.setText("Failed to load data");
						activity.emptyText.setVisibility(View.VISIBLE);
						activity.candidateAdapter.notifyDataSetChanged();
						return;
					}
					JSONObject data = json.optJSONObject("data");
					if (data == null) {
						activity.emptyText.setText("\ud83d\udcca AI Screening Active\n\nScanning 2,600+ US stocks with 6 IC factors.\nResults update 3x daily.\n\nTap refresh to retry.");
						activity.emptyText.setVisibility(View.VISIBLE);
						activity.candidateAdapter.notifyDataSetChanged();
						return;
					}
					String updateTime = data.optString("update_time", "");
					try {
						// update_time is read as UTC in the form yyyy-MM-dd HH:mm:ss and shown in
						// New York time. For example, 14:30:00 UTC shows as 10:30 ET in summer and
						// 09:30 ET in winter.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date parsed = sdf.parse(updateTime);
						SimpleDateFormat displaySdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
						displaySdf.setTimeZone(TimeZone.getTimeZone("America/New_York"));
						activity.updateTimeText.setText("Updated " + displaySdf.format(parsed) + " ET");
					} catch (Exception e) {
						// Any parse failure shows the raw text labeled UTC, including an empty or
						// missing update_time.
						activity.updateTimeText.setText("Updated " + updateTime + " UTC");
					}
					JSONArray items = data.optJSONArray("candidates");
					if (items == null) {
						items = new JSONArray();
					}
					for (int i = 0; i < items.length(); i++) {
						JSONObject obj = items.optJSONObject(i);
						// Null entries and entries with a blank code are skipped, so index below
						// counts only the kept candidates.
						if (obj == null) {
							continue;
						}
						String code = AppUtils.optNonBlankString(obj, "code", "");
						if (code.isEmpty()) {
							continue;
						}
						Candidate candidate = new Candidate();
						// NaN and -1 mark the ns fields as absent. They are replaced only when
						// ns_composite has a positive rank.
						candidate.nsScore = Double.NaN;
						candidate.structureIndex = -1;
						candidate.nsKOf = 6;
						candidate.code = code;
						// The name falls back to the code when it is blank.
						candidate.name = AppUtils.optNonBlankString(obj, "name", code);
						candidate.price = AppUtils.optFiniteDouble(obj, "price");
						candidate.changePercent = AppUtils.optFiniteDouble(obj, "change_pct");
						candidate.compositeScore = AppUtils.optFiniteDouble(obj, "score");
						// A missing or non-finite composite_score leaves compositeScore at 0.0,
						// which maps to two stars below.
						if (Double.isNaN(candidate.compositeScore = AppUtils.optFiniteDouble(obj, "composite_score"))) {
							candidate.compositeScore = 0.0;
						}
						// resonance_count is preferred, then signal_count, then 0.
						candidate.indicatorCount = AppUtils.optIntValue(obj, "resonance_count", AppUtils.optIntValue(obj, "signal_count", 0));
						// Thresholds go from highest to lowest, so the first one met wins. For
						// example, 1.2 gives 4 stars, 0.0 gives 2 and -0.3 gives 1.
						if (candidate.compositeScore >= 1.5) {
							candidate.starLevel = 5;
						} else if (candidate.compositeScore >= 1.0) {
							candidate.starLevel = 4;
						} else if (candidate.compositeScore >= 0.5) {
							candidate.starLevel = 3;
						} else if (candidate.compositeScore >= 0.0) {
							candidate.starLevel = 2;
						} else {
							candidate.starLevel = 1;
						}
						StringBuilder summary = new StringBuilder();
						JSONArray breakdown = obj.optJSONArray("factor_breakdown");
						if (breakdown != null && breakdown.length() > 0) {
							int count = 0;
							// Collects at most three factor names whose strength is exactly
							// "Strong", joined by a middle dot. For example, breakdown A Strong, B
							// Weak, C Strong gives "A · C".
							for (int j = 0; j < breakdown.length() && count < 3; j++) {
								JSONObject factor = breakdown.optJSONObject(j);
								if (factor == null) {
									continue;
								}
								if ("Strong".equals(AppUtils.optNonBlankString(factor, "strength", ""))) {
									if (summary.length() > 0) {
										summary.append(" \u00b7 ");
									}
									summary.append(AppUtils.optNonBlankString(factor, "name", ""));
									count++;
								}
							}
						}
						// When no strong factor exists, ai_brief is used instead, cut to 80
						// characters. If that is blank too, a fixed label is used.
						if (summary.length() == 0) {
							String brief = AppUtils.optNonBlankString(obj, "ai_brief", "");
							if (brief.length() > 80) {
								brief = brief.substring(0, 80);
							}
							if (brief.isEmpty()) {
								brief = "Screening Result";
							}
							summary.append(brief);
						}
						candidate.note = summary.toString();
						double riskPct = AppUtils.optFiniteDouble(obj, "risk_reference");
						if (Double.isNaN(riskPct)) {
							riskPct = AppUtils.optFiniteDouble(obj, "stop_loss");
						}
						// risk_reference_pct is preferred, with stop_loss_pct as the fallback. The
						// stored value can still be NaN when neither field is present.
						double riskPercent = AppUtils.optFiniteDouble(obj, "risk_reference_pct");
						if (Double.isNaN(riskPercent)) {
							riskPercent = AppUtils.optFiniteDouble(obj, "stop_loss_pct");
						}
						candidate.riskPct = riskPercent;
						candidate.shelfCount = AppUtils.optIntValue(obj, "shelf_life_days", 0);
						candidate.isNew = obj.optBoolean("is_new", false);
						candidate.group = AppUtils.optNonBlankString(obj, "sector", "");
						candidate.tag = AppUtils.optNonBlankString(obj, "time_horizon", "");
						candidate.side = AppUtils.optNonBlankString(obj, "side", "long");
						// The zero-based position among the kept candidates, taken before the add,
						// so it reflects the server's order.
						candidate.order = tempCandidates.size();
						candidate.f9Rank = AppUtils.optIntValue(obj, "rank", 0);
						JSONObject nsComposite = obj.optJSONObject("ns_composite");
						// ns_composite is applied only when its rank is above 0. It also replaces
						// rank with f9_rank when that field exists, and a JSON null k becomes -1
						// instead of 0.
						if (nsComposite != null && nsComposite.optInt("rank", 0) > 0) {
							candidate.compositeRank = nsComposite.optInt("rank");
							candidate.nsScore = nsComposite.optDouble("score", Double.NaN);
							candidate.f9Rank = nsComposite.optInt("f9_rank", candidate.f9Rank);
							candidate.structureIndex = nsComposite.isNull("k") ? -1 : nsComposite.optInt("k", -1);
							candidate.nsKOf = nsComposite.optInt("k_of", 6);
						}
						tempCandidates.add(candidate);
					}
					// allItems is filled with the complete unfiltered set. Filtering and sorting
					// run only when a side filter, a text filter or a non-zero sort mode is
					// active.
					ArrayList<Candidate> allItems = activity.allItems;
					allItems.clear();
					allItems.addAll(tempCandidates);
					if (!activity.sideFilter.isEmpty() || !activity.filterText.isEmpty()) {
						activity.applyFilters();
					}
					if (activity.sortMode != 0) {
						activity.applySort();
					}
					if (tempCandidates.isEmpty()) {
						activity.emptyText.setText("\ud83d\udcca AI Screening Active\n\nOur IC model scans 2,600+ US stocks 3x daily using 6 factors.\n\nNo stocks currently meet the 4-star threshold.\nThis is by design \u2014 quality over quantity.\n\nNext scan runs after market close.");
						activity.emptyText.setVisibility(View.VISIBLE);
					} else {
						activity.emptyText.setVisibility(View.GONE);
					}
					activity.candidateAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					activity.emptyText.setText("Data parse error, tap Refresh");
					activity.emptyText.setVisibility(View.VISIBLE);
					activity.candidateAdapter.notifyDataSetChanged();
				}
				return;
			}
			case 1: {
				String response = (String) result;
				CatalystActivity activity = (CatalystActivity) target;
				// All three containers are cleared first, so a repeated load replaces the earlier
				// output instead of appending to it.
				activity.statusContainer.removeAllViews();
				activity.catalystsContainer.removeAllViews();
				activity.judgmentContainer.removeAllViews();
				if (response == null) {
					activity.addText(activity.statusContainer, AppUtils.getLocalized(activity, "load_fail"));
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (json.optInt("code") != 0) {
						activity.addText(activity.statusContainer, AppUtils.getLocalized(activity, "load_fail"));
						return;
					}
					// getJSONObject and getJSONArray throw when data, scan_status or catalysts is
					// missing. The catch below then adds a parse_error line, and sections already
					// rendered stay on screen.
					JSONObject data = json.getJSONObject("data");
					activity.dateText.setText(data.optString("date", ""));
					activity.addHeader(activity.statusContainer, AppUtils.getLocalized(activity, "label_scan_status"));
					JSONArray scanStatus = data.getJSONArray("scan_status");
					for (int i = 0; i < scanStatus.length(); i++) {
						JSONObject s = scanStatus.getJSONObject(i);
						// Each status entry needs time and status, while summary is optional. For
						// example, time 09:30, status done and summary ok give "09:30 - done ok".
						String line = s.getString("time") + " - " + s.getString("status") + " " + s.optString("summary");
						activity.addText(activity.statusContainer, line);
					}
					activity.addHeader(activity.judgmentContainer, AppUtils.getLocalized(activity, "label_market_judgment"));
					JSONObject mj = data.optJSONObject("market_judgment");
					if (mj != null) {
						activity.addText(activity.judgmentContainer, AppUtils.getLocalized(activity, "field_tone") + ": " + mj.optString("tone"));
						activity.addText(activity.judgmentContainer, mj.optString("text"));
						// Missing scores read as 0. For example, geopolitics 3, policy -1 and no
						// capital field give "G:3  P:-1  C:0".
						String score = "G:" + mj.optInt("geopolitics") + "  P:" + mj.optInt("policy") + "  C:" + mj.optInt("capital");
						activity.addText(activity.judgmentContainer, score);
					} else {
						activity.addText(activity.judgmentContainer, AppUtils.getLocalized(activity, "load_fail"));
					}
					activity.addHeader(activity.catalystsContainer, AppUtils.getLocalized(activity, "label_catalysts"));
					JSONArray catalysts = data.getJSONArray("catalysts");
					for (int i = 0; i < catalysts.length(); i++) {
						JSONObject c = catalysts.getJSONObject(i);
						// title and direction are required for each catalyst. The detail line is
						// added even when it is empty.
						String line = c.getString("title") + " (" + c.getString("direction") + ")";
						activity.addText(activity.catalystsContainer, line);
						activity.addText(activity.catalystsContainer, c.optString("detail"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					activity.addText(activity.statusContainer, AppUtils.getLocalized(activity, "parse_error"));
				}
				return;
			}
			case 2: {
				String response = (String) result;
				DebateActivity activity = (DebateActivity) target;
				// The progress bar is hidden before the outcome is checked, so it disappears on
				// every path.
				activity.progressBar.setVisibility(View.GONE);
				if ("__http_401__".equals(response)) {
					// dataLoaded is cleared and dialogShown is set before the session-expired
					// handler runs, so the screen knows no analysis is shown and that a dialog is
					// up.
					activity.dataLoaded = false;
					activity.dialogShown = true;
					AppUtils.handleSessionExpired(activity, true);
					return;
				}
				boolean isForbidden = "__http_403__".equals(response);
				// A 403 adds a tappable notice to the container and also shows the upgrade prompt.
				if (isForbidden) {
					activity.dataLoaded = false;
					TextView tv = new TextView(activity);
					tv.setText(activity.getString(R.string.trial_required));
					tv.setTextColor(Color.parseColor("#D4AF37"));
					tv.setPadding(32, 32, 32, 32);
					tv.setOnClickListener(new ClickHandler(0, this));
					activity.container.addView(tv);
					AppUtils.showUpgradePrompt(activity);
				} else if (response == null) {
					TextView err = new TextView(activity);
					err.setText("Network error, please retry");
					err.setTextColor(activity.resolveColor("price_down"));
					activity.container.addView(err);
				} else {
					try {
						JSONObject json = new JSONObject(response);
						// A non-zero server code shows the server's msg, or "unknown" when msg is
						// absent.
						if (json.optInt("code") != 0) {
							TextView err = new TextView(activity);
							err.setText("Error: " + json.optString("msg", "unknown"));
							err.setTextColor(activity.resolveColor("price_down"));
							activity.container.addView(err);
						} else {
							activity.renderAnalysis(json.getJSONObject("data"));
						}
					} catch (Exception e) {
						// Parse or render errors are only logged, so nothing is added to the
						// container in that case.
						e.printStackTrace();
					}
				}
				return;
			}
			case 3:
				applyEtf(result);
				return;
			case 4:
				applyMarket(result);
				return;
			case 5: {
				String response = (String) result;
				MessageActivity activity = (MessageActivity) target;
				// The refresh button is re-enabled and the list cleared before the outcome is
				// checked, so every path leaves an empty or freshly filled list.
				activity.refreshButton.setEnabled(true);
				ArrayList<TextHolder> messages = activity.messages;
				messages.clear();
				if (response == null) {
					activity.emptyView.setText(AppUtils.getLocalized(activity, "load_fail"));
					activity.messageAdapter.notifyDataSetChanged();
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (json.optInt("code") != 0) {
						activity.emptyView.setText(AppUtils.getLocalized(activity, "load_fail"));
						activity.messageAdapter.notifyDataSetChanged();
						return;
					}
					JSONObject data = json.getJSONObject("data");
					JSONArray items = data.getJSONArray("messages");
					for (int i = 0; i < items.length(); i++) {
						JSONObject obj = items.getJSONObject(i);
						TextHolder item = new TextHolder();
						// Each message maps content to firstText, timestamp to secondText and type
						// to thirdText. Missing fields become empty strings.
						item.firstText = obj.optString("content", "");
						item.thirdText = obj.optString("type", "");
						item.secondText = obj.optString("timestamp", "");
						messages.add(item);
					}
					// The no_data text is set only when the list is empty. When messages exist the
					// empty view keeps its text and is left to the list's own handling.
					if (messages.isEmpty()) {
						activity.emptyView.setText(AppUtils.getLocalized(activity, "no_data"));
					}
					activity.messageAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					activity.emptyView.setText(AppUtils.getLocalized(activity, "parse_error"));
					activity.messageAdapter.notifyDataSetChanged();
				}
				return;
			}
			case 6:
				applyOptionsFlow(result);
				return;
			case 7:
				applyPortfolio(result);
				return;
			case 8: {
				String response = (String) result;
				PositionActivity activity = (PositionActivity) target;
				activity.loading = false;
				activity.containerPosSummary.removeAllViews();
				activity.containerPosDetail.removeAllViews();
				// Both containers are already cleared, so a null response leaves only the
				// load_fail line.
				if (response == null) {
					activity.addInfoLine(activity.containerPosSummary, AppUtils.getLocalized(activity, "load_fail"));
					return;
				}
				// Parsing is handed off to PositionLoadTask with the raw response. This branch
				// only clears the loading flag and the containers and handles null.
				new PositionLoadTask(activity, response).execute(new String[0]);
				return;
			}
			case 9:
				applyStats(result);
				return;
			case 10: {
				String response = (String) result;
				StrategyActivity activity = (StrategyActivity) target;
				// The progress bar and generate button are restored before the outcome is checked,
				// so the button works again on every path.
				activity.progressBar.setVisibility(View.GONE);
				activity.btnGenerate.setEnabled(true);
				activity.btnGenerate.setText("Generate & Backtest");
				if ("__http_401__".equals(response)) {
					AppUtils.handleSessionExpired(activity, true);
					return;
				}
				if ("__http_429__".equals(response)) {
					Toast.makeText(activity, R.string.rate_limited, Toast.LENGTH_LONG).show();
					return;
				}
				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);
						// A non-zero code and a parse error both leave the screen unchanged apart
						// from the restored button.
						if (json.optInt("code") == 0) {
							activity.renderStats(json.getJSONObject("data"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return;
			}
			default: {
				// The result is always null for this kind, and the cast only confirms that.
				Void unused = (Void) result;
				WatchlistActivity activity = (WatchlistActivity) target;
				// loaded is reset and the list refreshed. The refresh button and adapter are
				// null-checked because either may not exist.
				activity.loaded = false;
				if (activity.refreshButton != null) {
					activity.refreshButton.setEnabled(true);
				}
				if (activity.adapter != null) {
					activity.adapter.notifyDataSetChanged();
				}
				return;
			}
		}
	}

	/**
	 * Shared error path for applyMarket. It sets the status line and shows a short toast with the
	 * same localized text.
	 */
	public void showMarketError() {
		MarketActivity activity = (MarketActivity) target;
		activity.scanStatus.setText(AppUtils.getLocalized(activity, "market_error"));
		Toast.makeText(activity, AppUtils.getLocalized(activity, "market_error"), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Appends entries to activity.items in a fixed order: top picks, then main pool, then sub
	 * pool.
	 */
	private void applyEtf(Object result) {
		String response = (String) result;
		EtfActivity activity = (EtfActivity) target;
		// A null response sets the failure text and leaves the list untouched.
		if (response == null) {
			activity.emptyText.setText("Load failed, check network");
			return;
		}
		try {
			JSONObject json = new JSONObject(response);
			// A missing data object throws, and the catch below shows the parse error.
			JSONObject data = json.getJSONObject("data");
			JSONObject pool = data.optJSONObject("etf_pool");
			if (pool != null) {
				String envLabel = pool.optString("env_label", "");
				String primaryPool = pool.optString("primary_pool", "");
				int macroScore = pool.optInt("macro_score", 0);
				// Shown only when etf_pool exists. For example, env A, pool B and macro 3 give
				// "Env: A | Pool: B | Macro: 3".
				activity.envLabel.setText("Env: " + envLabel + " | Pool: " + primaryPool + " | Macro: " + macroScore);
				activity.envLabel.setVisibility(View.VISIBLE);
			}
			activity.updateTimeText.setText("Updated: " + data.optString("update_time", ""));
			JSONArray topPicks = data.optJSONArray("top_picks");
			ArrayList<StockQuote> items = activity.items;
			if (topPicks != null && topPicks.length() > 0) {
				for (int i = 0; i < topPicks.length(); i++) {
					JSONObject obj = topPicks.getJSONObject(i);
					StockQuote item = new StockQuote();
					item.code = obj.optString("code");
					item.name = obj.optString("name");
					// optDouble without a default returns NaN for a missing or non-numeric field,
					// so any of these numbers may be NaN.
					item.price = obj.optDouble("price");
					item.changePct = obj.optDouble("change_pct");
					item.totalScore = obj.optDouble("total_score");
					item.trendScore = obj.optDouble("trend_score");
					item.momentumScore = obj.optDouble("momentum_score");
					item.volScore = obj.optDouble("vol_score");
					obj.optDouble("ret_5d");
					obj.optDouble("ret_20d");
					obj.optDouble("vol_ratio");
					item.maAlignment = obj.optString("ma_alignment", "");
					item.pool = obj.optString("pool", "");
					item.stopRef = obj.optDouble("stop_ref");
					item.stopPct = obj.optDouble("stop_pct");
					// Only top picks are flagged topPick and keep the server's pool label. The two
					// lists below set a fixed pool label instead.
					item.topPick = true;
					items.add(item);
				}
			}
			JSONArray primaryEtfs = data.optJSONArray("primary_etfs");
			if (primaryEtfs != null) {
				for (int i = 0; i < primaryEtfs.length(); i++) {
					JSONObject obj = primaryEtfs.getJSONObject(i);
					StockQuote item = new StockQuote();
					item.code = obj.optString("code");
					item.name = obj.optString("name");
					// This inner try covers only main-pool entries. On failure it shows the error
					// message and returns before the sub pool is read and before the adapter is
					// notified.
					try {
						item.price = obj.optDouble("price");
						item.totalScore = obj.optDouble("total_score");
						item.trendScore = obj.optDouble("trend_score");
						item.momentumScore = obj.optDouble("momentum_score");
						item.volScore = obj.optDouble("vol_score");
						item.maAlignment = obj.optString("ma_alignment", "");
						item.pool = "Main Pool";
						item.stopRef = obj.optDouble("stop_ref");
						item.stopPct = obj.optDouble("stop_pct");
						items.add(item);
					} catch (Exception e) {
						activity.emptyText.setText("Parse error: " + e.getMessage());
						return;
					}
				}
			}
			JSONArray secondaryEtfs = data.optJSONArray("secondary_etfs");
			if (secondaryEtfs != null) {
				for (int i = 0; i < secondaryEtfs.length(); i++) {
					JSONObject obj = secondaryEtfs.getJSONObject(i);
					StockQuote item = new StockQuote();
					item.code = obj.optString("code");
					item.name = obj.optString("name");
					item.price = obj.optDouble("price");
					item.totalScore = obj.optDouble("total_score");
					item.trendScore = obj.optDouble("trend_score");
					item.momentumScore = obj.optDouble("momentum_score");
					item.volScore = obj.optDouble("vol_score");
					item.maAlignment = obj.optString("ma_alignment", "");
					item.pool = "Sub Pool";
					item.stopRef = obj.optDouble("stop_ref");
					item.stopPct = obj.optDouble("stop_pct");
					items.add(item);
				}
			}
			// The empty text is set only when nothing was added.
			if (items.isEmpty()) {
				activity.emptyText.setText("No ETF data yet");
			}
			activity.adapter.notifyDataSetChanged();
		} catch (Exception e) {
			activity.emptyText.setText("Parse error: " + e.getMessage());
		}
	}

	private void applyMarket(Object result) {
		JSONObject json = (JSONObject) result;
		MarketActivity activity = (MarketActivity) target;
		if (json == null) {
			showMarketError();
			return;
		}
		try {
			// getInt throws when code is missing, so unlike the optInt checks elsewhere, a
			// response without code goes to showMarketError.
			if (json.getInt("code") != 0) {
				showMarketError();
				return;
			}
			JSONObject data = json.getJSONObject("data");
			activity.scanStatus.setText(
					AppUtils.getLocalized(activity, "market_scan_status")
							+ ": " + data.optString("scan_status", AppUtils.getLocalized(activity, "market_not_updated")));
			activity.updateTime.setText(
					AppUtils.getLocalized(activity, "market_update")
							+ ": " + data.optString("update_time", "--"));
			int totalScanned = data.optInt("total_scanned", 0);
			activity.totalScanned.setText(
					AppUtils.getLocalized(activity, "market_scan")
							+ ": " + totalScanned + AppUtils.getLocalized(activity, "market_stocks"));
			int candidateCount = data.optInt("candidate_count", 0);
			activity.candidateCount.setText(
					AppUtils.getLocalized(activity, "market_candidates")
							+ ": " + candidateCount + AppUtils.getLocalized(activity, "market_stocks"));
			int positionLimit = data.optInt("position_limit", 0);
			activity.positionLimit.setText(
					AppUtils.getLocalized(activity, "market_position")
							+ ": " + positionLimit + AppUtils.getLocalized(activity, "market_pct"));
			double pct5d = data.optDouble("market_pct_5d", 0.0);
			String pct5dText = String.format(Locale.getDefault(), "%.2f%s", pct5d, AppUtils.getLocalized(activity, "market_pct"));
			activity.pct5d.setText(AppUtils.getLocalized(activity, "market_pct_5d") + ": " + pct5dText);
			// A change of 0 or more is green and a negative change is red. The same rule colors
			// the bars below.
			activity.pct5d.setTextColor(pct5d >= 0.0 ? Color.GREEN : Color.RED);
			double pct20d = data.optDouble("market_pct_20d", 0.0);
			String pct20dText = String.format(Locale.getDefault(), "%.2f%s", pct20d, AppUtils.getLocalized(activity, "market_pct"));
			activity.pct20d.setText(AppUtils.getLocalized(activity, "market_pct_20d") + ": " + pct20dText);
			activity.pct20d.setTextColor(pct20d >= 0.0 ? Color.GREEN : Color.RED);
			// Bars are added to the parent of pct5d, which must be a LinearLayout. Any failure
			// here, such as a ClassCastException, skips the bars but keeps the rest of the screen.
			try {
				LinearLayout parent = (LinearLayout) activity.pct5d.getParent();
				// The bars of an earlier load follow pct20d; they are dropped so a refresh does not
				// stack a second pair under them.
				int oldBars = parent.indexOfChild(activity.pct20d) + 1;
				parent.removeViews(oldBars, parent.getChildCount() - oldBars);
				// The full bar length is the screen width minus 56dp.
				int barW = activity.getResources().getDisplayMetrics().widthPixels - activity.dpToPx(56);
				FrameLayout bar5dBg = new FrameLayout(activity);
				bar5dBg.setBackgroundColor(Color.parseColor("#333333"));
				LinearLayout.LayoutParams bar5dParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(6));
				bar5dParams.topMargin = activity.dpToPx(4);
				bar5dBg.setLayoutParams(bar5dParams);
				// The absolute change is capped at 5 and scaled to barW. For example, -2.5 with
				// barW 1000 gives a 500-pixel red bar. A change of 0 still gets a 1-pixel bar.
				int bar5dWidth = (int) (Math.min(Math.abs(pct5d), 5.0) / 5.0 * barW);
				View bar5d = new View(activity);
				bar5d.setBackgroundColor(pct5d >= 0.0 ? Color.GREEN : Color.RED);
				bar5d.setLayoutParams(new FrameLayout.LayoutParams(bar5dWidth > 0 ? bar5dWidth : 1, activity.dpToPx(6)));
				bar5dBg.addView(bar5d);
				parent.addView(bar5dBg);
				FrameLayout bar20dBg = new FrameLayout(activity);
				bar20dBg.setBackgroundColor(Color.parseColor("#333333"));
				LinearLayout.LayoutParams bar20dParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(6));
				bar20dParams.topMargin = activity.dpToPx(4);
				bar20dBg.setLayoutParams(bar20dParams);
				// The 20-day bar uses a cap of 8. For example, 12.0 fills the whole width and 4.0
				// fills half.
				int bar20dWidth = (int) (Math.min(Math.abs(pct20d), 8.0) / 8.0 * barW);
				View bar20d = new View(activity);
				bar20d.setBackgroundColor(pct20d >= 0.0 ? Color.GREEN : Color.RED);
				bar20d.setLayoutParams(new FrameLayout.LayoutParams(bar20dWidth > 0 ? bar20dWidth : 1, activity.dpToPx(6)));
				bar20dBg.addView(bar20d);
				parent.addView(bar20dBg);
			} catch (Exception ignored) {
			}
			JSONArray signals = data.optJSONArray("signal_distribution");
			StringBuilder signalText = new StringBuilder();
			if (signals != null) {
				for (int i = 0; i < signals.length(); i++) {
					JSONObject signal = signals.getJSONObject(i);
					// Each entry is rendered as level, signal label, '=', count, pieces label. For
					// example, level 3 with count 12 gives "3" + label + "=12" + label, with
					// entries separated by commas.
					int level = signal.optInt("signal_count", 0);
					int count = signal.optInt("count", 0);
					if (i > 0) {
						signalText.append(", ");
					}
					signalText.append(level)
							.append(AppUtils.getLocalized(activity, "market_signal"))
							.append("=")
							.append(count)
							.append(AppUtils.getLocalized(activity, "market_pieces"));
				}
			}
			activity.signalDistribution.setText(
					AppUtils.getLocalized(activity, "market_signals") + ": " + signalText.toString());
			JSONArray sectors = data.optJSONArray("hot_sectors");
			StringBuilder sectorText = new StringBuilder();
			if (sectors != null) {
				for (int i = 0; i < sectors.length(); i++) {
					// Sectors with an empty name are skipped, and commas are added only between
					// names that are kept.
					String name = sectors.getJSONObject(i).optString("name", "");
					if (name.length() == 0) {
						continue;
					}
					if (sectorText.length() > 0) {
						sectorText.append(", ");
					}
					sectorText.append(name);
				}
			}
			activity.hotSectors.setText(
					AppUtils.getLocalized(activity, "market_sectors") + ": " + sectorText.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			showMarketError();
		}
	}

	private void applyOptionsFlow(Object result) {
		JSONObject data = (JSONObject) result;
		OptionsFlowActivity activity = (OptionsFlowActivity) target;
		// The list is cleared first, so a failed load shows only the empty view.
		activity.optionsList.removeAllViews();
		if (data == null) {
			activity.emptyView.setVisibility(View.VISIBLE);
			activity.emptyView.setText("Failed to load. Check network and pull to refresh.");
			return;
		}
		JSONArray flows = data.optJSONArray("flows");
		JSONObject summary = data.optJSONObject("summary");
		String updatedAt = data.optString("updated_at", "");
		boolean stale = data.optBoolean("stale", false);
		if (summary != null) {
			String mood = summary.optString("mood", "neutral");
			double ratio = summary.optDouble("put_call_ratio", 0.0);
			long callVol = summary.optLong("call_volume", 0L);
			long putVol = summary.optLong("put_volume", 0L);
			int color;
			String label;
			// Only "greed" and "fear" change the label and color. Any other mood, including a
			// missing summary mood, shows as neutral.
			if ("greed".equals(mood)) {
				label = "GREED BIAS";
				color = 0xFF00C853;
			} else if ("fear".equals(mood)) {
				label = "FEAR BIAS";
				color = 0xFFFF5252;
			} else {
				label = "NEUTRAL";
				color = 0xFFD4AF37;
			}
			activity.moodView.setText(String.format(Locale.US, "%s   Put/Call Vol %.2f   Calls %s \u00b7 Puts %s",
					label, ratio, OptionsFlowActivity.formatVolume(callVol), OptionsFlowActivity.formatVolume(putVol)));
			activity.moodView.setTextColor(color);
		}
		// Keeps characters 11 to 18 when the timestamp is at least 19 long, giving the time part
		// of a yyyy-MM-dd HH:mm:ss style value. Shorter strings are shown whole.
		String timeStr = updatedAt.length() >= 19 ? updatedAt.substring(11, 19) : updatedAt;
		activity.updateView.setText("Updated " + timeStr + (stale ? " (delayed)" : "") + " \u00b7 15min delayed quotes");
		// The summary and update line are filled before this check, so they stay visible even when
		// there are no flows.
		if (flows == null || flows.length() == 0) {
			activity.emptyView.setVisibility(View.VISIBLE);
			activity.emptyView.setText("No unusual flows right now.");
			return;
		}
		activity.emptyView.setVisibility(View.GONE);
		for (int i = 0; i < flows.length(); i++) {
			JSONObject flow = flows.optJSONObject(i);
			if (flow == null) {
				continue;
			}
			LinearLayout card = new LinearLayout(activity);
			card.setOrientation(LinearLayout.VERTICAL);
			card.setBackgroundColor(0xFF1A1F2E);
			card.setPadding(activity.dpToPx(12), activity.dpToPx(10),
					activity.dpToPx(12), activity.dpToPx(10));
			LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cardLp.bottomMargin = activity.dpToPx(8);
			card.setLayoutParams(cardLp);
			// Only an exact "CALL" is green. Every other cp value, including a missing one, gets
			// the red tag.
			boolean isCall = "CALL".equals(flow.optString("cp"));
			int cpColor = isCall ? 0xFF00C853 : 0xFFFF5252;
			LinearLayout row1 = new LinearLayout(activity);
			row1.setOrientation(LinearLayout.HORIZONTAL);
			row1.setGravity(android.view.Gravity.CENTER_VERTICAL);
			TextView sym = new TextView(activity);
			sym.setText(flow.optString("symbol"));
			sym.setTextColor(0xFFD4AF37);
			sym.setTextSize(15);
			sym.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
			row1.addView(sym);
			TextView cp = new TextView(activity);
			cp.setText(" " + flow.optString("cp") + " ");
			cp.setTextColor(0xFF000000);
			cp.setTextSize(10);
			cp.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
			cp.setBackgroundColor(cpColor);
			LinearLayout.LayoutParams cpLp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cpLp.leftMargin = activity.dpToPx(8);
			cp.setLayoutParams(cpLp);
			row1.addView(cp);
			TextView strike = new TextView(activity);
			// Formats the strike with grouping and one decimal place, so 1234.5 becomes "
			// $1,234.5".
			strike.setText(String.format(Locale.US, "  $%,.1f", flow.optDouble("strike", 0.0)));
			strike.setTextColor(0xFFE8E8E8);
			strike.setTextSize(14);
			strike.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
			row1.addView(strike);
			TextView exp = new TextView(activity);
			int dte = flow.optInt("dte", 0);
			// Drops the first five characters of an expiry of at least five, so a yyyy-MM-dd value
			// shows as MM-dd; a shorter or missing one is shown whole. A dte of 0 shows "(0DTE)"
			// and 3 shows "(3d)".
			String expiry = flow.optString("expiry");
			exp.setText("  " + (expiry.length() >= 5 ? expiry.substring(5) : expiry) + (dte == 0 ? " (0DTE)" : " (" + dte + "d)"));
			exp.setTextColor(0xFF888888);
			exp.setTextSize(11);
			row1.addView(exp);
			// Spacer — pushes Debate to the right
			View spacer = new View(activity);
			row1.addView(spacer, new LinearLayout.LayoutParams(
					0, 1, 1));

			// Debate button
			Button debateBtn = new Button(activity);
			debateBtn.setText("🤖 Debate");
			debateBtn.setTextSize(10);
			debateBtn.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
			debateBtn.setTextColor(0xFFD4AF37);
			debateBtn.setAllCaps(false);
			debateBtn.setMinimumWidth(0);
			debateBtn.setMinimumHeight(0);
			debateBtn.setPadding(activity.dpToPx(6), activity.dpToPx(2),
					activity.dpToPx(6), activity.dpToPx(2));
			// The drawable is looked up by name. When it is absent, 0 is returned and the button
			// keeps its default background.
			int btnBg = activity.getResources().getIdentifier(
					"btn_gold_outline", "drawable", activity.getPackageName());
			if (btnBg != 0) debateBtn.setBackgroundResource(btnBg);
			// The symbol is trimmed before it goes to the listener, while the card listeners below
			// also upper-case it.
			final String opSym = flow.optString("symbol", "").trim();
			debateBtn.setOnClickListener(new DebateClickListener(activity, opSym, 6));

			row1.addView(debateBtn);
			card.addView(row1);
			LinearLayout row2 = new LinearLayout(activity);
			row2.setOrientation(LinearLayout.HORIZONTAL);
			row2.setPadding(0, activity.dpToPx(4), 0, 0);
			long vol = flow.optLong("volume", 0L);
			long oi = flow.optLong("open_interest", 0L);
			boolean fresh = flow.optBoolean("fresh", false);
			double voi = flow.optDouble("vol_oi_ratio", 0.0);
			TextView volTv = new TextView(activity);
			volTv.setText("Vol " + OptionsFlowActivity.formatVolume(vol));
			volTv.setTextColor(0xFFE8E8E8);
			volTv.setTextSize(12);
			row2.addView(volTv);
			TextView oiTv = new TextView(activity);
			oiTv.setText("   OI " + OptionsFlowActivity.formatVolume(oi));
			oiTv.setTextColor(0xFF888888);
			oiTv.setTextSize(12);
			row2.addView(oiTv);
			TextView tagTv = new TextView(activity);
			// Fresh flows show a tag instead of the ratio. Otherwise the volume-to-open-interest
			// ratio is shown in gold when it is 10 or more, so 12.3 shows "V/OI 12.3x" in gold.
			if (fresh) {
				tagTv.setText("   NEW POSITION");
				tagTv.setTextColor(0xFFD4AF37);
			} else {
				tagTv.setText(String.format(Locale.US, "   V/OI %.1fx", voi));
				tagTv.setTextColor(voi >= 10.0 ? 0xFFD4AF37 : 0xFF888888);
			}
			tagTv.setTextSize(12);
			tagTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
			row2.addView(tagTv);
			// The pulse score is shown only when it is present, not null and above 0. A weighted
			// zero-width spacer before it pushes it to the right edge.
			if (flow.has("pulse_score") && !flow.isNull("pulse_score")) {
				double pulseScore = flow.optDouble("pulse_score", 0.0);
				if (pulseScore > 0.0) {
					row2.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
					TextView pulseTv = new TextView(activity);
					pulseTv.setText(String.format(Locale.US, "◆ %.0f pts", pulseScore));
					pulseTv.setTextColor(0xFFD4AF37);
					pulseTv.setTextSize(12);
					pulseTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
					row2.addView(pulseTv);
				}
			}
			card.addView(row2);
			LinearLayout row3 = new LinearLayout(activity);
			row3.setOrientation(LinearLayout.HORIZONTAL);
			row3.setPadding(0, activity.dpToPx(2), 0, 0);
			TextView notTv = new TextView(activity);
			notTv.setText("Premium $" + OptionsFlowActivity.formatVolume(flow.optLong("notional", 0L)));
			notTv.setTextColor(0xFFE8E8E8);
			notTv.setTextSize(12);
			notTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
			row3.addView(notTv);
			TextView ivTv = new TextView(activity);
			// iv is a fraction scaled to a percentage, so 0.452 shows "IV 45%".
			ivTv.setText(String.format(Locale.US, "   IV %.0f%%", flow.optDouble("iv", 0.0) * 100.0));
			ivTv.setTextColor(0xFF888888);
			ivTv.setTextSize(12);
			row3.addView(ivTv);
			TextView lastTv = new TextView(activity);
			lastTv.setText(String.format(Locale.US, "   @ $%.2f", flow.optDouble("last", 0.0)));
			lastTv.setTextColor(0xFF888888);
			lastTv.setTextSize(12);
			row3.addView(lastTv);
			card.addView(row3);
			// Card click handlers receive the underlying symbol
			final String stockCode = flow.optString("symbol", "").trim().toUpperCase();
			// Cards with a blank symbol get no click or long-click listener.
			if (!stockCode.isEmpty()) {
				card.setOnClickListener(new StockClickListener(activity, stockCode, stockCode));
				card.setOnLongClickListener(new StockLongClickListener(activity, stockCode, stockCode));
			}
			activity.optionsList.addView(card);
		}
	}

	private void applyPortfolio(Object result) {
		String json = (String) result;
		PortfolioActivity activity = (PortfolioActivity) target;
		// The progress bar is hidden before the outcome is checked, so it disappears on every
		// path.
		activity.progressBar.setVisibility(View.GONE);
		if (json == null) {
			TextView err = new TextView(activity);
			err.setText("Network error");
			err.setTextColor(activity.getColorByName("price_down"));
			activity.container.addView(err);
			return;
		}
		try {
			JSONObject response = new JSONObject(json);
			int code = response.optInt("code");
			// Catches both the denial body built in doInBackground and the same codes sent by the
			// server. The login prompt text is chosen by market mode.
			if (code == 401 || code == 403) {
				TextView tv = new TextView(activity);
				String msg = AppUtils.isUsMarketMode(activity) ? "Log in to view portfolio" : "登录后查看组合";
				tv.setText(msg);
				tv.setTextColor(activity.getColorByName("text_gray"));
				tv.setPadding(0, activity.dp(24), 0, 0);
				activity.container.addView(tv);
				return;
			}
			if (code != 0) {
				TextView err = new TextView(activity);
				err.setText("Error: " + response.optString("msg"));
				err.setTextColor(activity.getColorByName("price_down"));
				activity.container.addView(err);
				return;
			}
			// A missing data object throws, and other render errors are only logged, leaving
			// nothing added to the container.
			activity.renderPortfolio(response.getJSONObject("data"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyStats(Object result) {
		String[] results = (String[]) result;
		StatsActivity activity = (StatsActivity) target;
		// Two separate layouts exist. The market-mode branch renders localized label rows and a
		// trades table, and the branch after it renders tiles and ranked rows.
		if (AppUtils.isUsMarketMode(activity)) {
			// Returns without touching any views when the activity is finishing or destroyed,
			// since the request may finish after the screen closes.
			if (activity.isFinishing()) {
				return;
			}
			if (activity.isDestroyed()) {
				return;
			}
			activity.summaryContainer.removeAllViews();
			activity.monthlyContainer.removeAllViews();
			activity.tradesContainer.removeAllViews();
			boolean sectionA = false;
			try {
				// A null body, a non-zero code or a missing data object all leave data null. A
				// missing code counts as success, because optInt defaults it to 0.
				JSONObject root = results[0] == null ? null : new JSONObject(results[0]);
				JSONObject data = (root != null && root.optInt("code", 0) == 0) ? root.optJSONObject("data") : null;
				if (data != null) {
					activity.addNoteText(activity.summaryContainer, AppUtils.getUsLocalized(activity, "track_record"));
					activity.addLabelValueRow(activity.summaryContainer, AppUtils.getUsLocalized(activity, "total_trades"),
							AppUtils.optTrimmedString(data, "total_trades"));
					double winRate = AppUtils.optDoubleOrZero(data, "win_rate");
					activity.addLabelValueRow(activity.summaryContainer, AppUtils.getUsLocalized(activity, "win_rate"),
							String.format(Locale.US, "%.1f%%", winRate));
					double totalPnl = AppUtils.optDoubleOrZero(data, "total_pnl");
					TextView pnlView = activity.addLabelValueRow(activity.summaryContainer, AppUtils.getUsLocalized(activity, "realized_pnl"),
							AppUtils.formatSignedDollar(totalPnl));
					pnlView.setTextColor(totalPnl >= 0 ? 0xFF159A6B : 0xFFD64550);
					activity.addLabelValueRow(activity.summaryContainer, AppUtils.getUsLocalized(activity, "profit_factor"),
							AppUtils.optTrimmedString(data, "profit_factor"));
					activity.addLabelValueRow(activity.summaryContainer, AppUtils.getUsLocalized(activity, "avg_hold_days"),
							AppUtils.optTrimmedString(data, "avg_hold_days"));
					activity.addLabelValueRow(activity.summaryContainer, AppUtils.getUsLocalized(activity, "open_positions"),
							AppUtils.optTrimmedString(data, "open_positions"));
					activity.addPnlLine(data.optJSONObject("best_trade"), "best_trade");
					activity.addPnlLine(data.optJSONObject("worst_trade"), "worst_trade");
					activity.addNoteText(activity.monthlyContainer, AppUtils.getUsLocalized(activity, "top_performers"));
					JSONArray performers = data.optJSONArray("top_performers");
					if (performers == null || performers.length() == 0) {
						activity.addNoteText(activity.monthlyContainer, AppUtils.getUsLocalized(activity, "no_records"));
					}
					// At most five performers are shown. Null entries are skipped but still count
					// toward the five.
					for (int i = 0; performers != null && i < Math.min(5, performers.length()); i++) {
						JSONObject performer = performers.optJSONObject(i);
						if (performer == null) {
							continue;
						}
						double pct = AppUtils.optDoubleOrZero(performer, "pnl_pct");
						TextView line = activity.addLabelValueRow(activity.monthlyContainer,
								AppUtils.optTrimmedString(performer, "code"),
								String.format(Locale.US, "%+.2f%%", pct));
						line.setTextColor(pct >= 0 ? 0xFF159A6B : 0xFFD64550);
						activity.addNoteText(activity.monthlyContainer,
								AppUtils.optTrimmedString(performer, "buy_date")
										+ " → " + AppUtils.optTrimmedString(performer, "sell_date"));
					}
					// Set only after every row is added, so an exception partway through leaves
					// the partial rows and also adds the load_fail note below.
					sectionA = true;
				}
			} catch (Exception e) {
			}
			if (!sectionA) {
				activity.addNoteText(activity.summaryContainer, AppUtils.getUsLocalized(activity, "load_fail"));
			}
			try {
				activity.addNoteText(activity.tradesContainer, AppUtils.getUsLocalized(activity, "recent_trades"));
				JSONObject root = results[1] == null ? null : new JSONObject(results[1]);
				JSONObject data = root != null && root.optInt("code", 0) == 0 ? root.optJSONObject("data") : null;
				if (data == null) {
					activity.addNoteText(activity.tradesContainer, AppUtils.getUsLocalized(activity, "load_fail"));
				} else {
					// The trade table sits inside a horizontal scroll view so that wide rows can
					// scroll sideways.
					HorizontalScrollView scroll = new HorizontalScrollView(activity);
					LinearLayout table = new LinearLayout(activity);
					table.setOrientation(LinearLayout.VERTICAL);
					scroll.addView(table);
					activity.tradesContainer.addView(scroll);
					String[] keys = {"ticker", "buy", "sell", "pnl", "days"};
					String[] headers = new String[keys.length];
					for (int i = 0; i < keys.length; i++) {
						headers[i] = AppUtils.getUsLocalized(activity, keys[i]);
					}
					activity.addTableRow(table, headers, 0xFFD4AF37);
					JSONArray trades = data.optJSONArray("trades");
					// The no_records note goes after the table header, so the header stays visible
					// even with no trades.
					if (trades == null || trades.length() == 0) {
						activity.addNoteText(activity.tradesContainer, AppUtils.getUsLocalized(activity, "no_records"));
					}
					for (int i = 0; trades != null && i < Math.min(30, trades.length()); i++) {
						JSONObject trade = trades.optJSONObject(i);
						if (trade == null) {
							continue;
						}
						double tradePnl = AppUtils.optDoubleOrZero(trade, "pnl");
						// A blank pnl shows a dash. When pnl_pct exists it is added on a second
						// line, so 3.5 adds "+3.50%".
						String pnl = AppUtils.optTrimmedString(trade, "pnl").isEmpty()
								? "—" : AppUtils.formatSignedDollar(tradePnl);
						if (!AppUtils.optTrimmedString(trade, "pnl_pct").isEmpty()) {
							pnl = pnl + "\n" + String.format(Locale.US, "%+.2f%%", AppUtils.optDoubleOrZero(trade, "pnl_pct"));
						}
						// Row color comes from tradePnl, which is 0 when pnl is missing, so those
						// rows are green.
						activity.addTableRow(table, new String[]{
								AppUtils.optTrimmedString(trade, "code"),
								StatsActivity.formatAmountWithNote(trade, "buy_price", "buy_date"),
								StatsActivity.formatAmountWithNote(trade, "sell_price", "sell_date"),
								pnl,
								AppUtils.optTrimmedString(trade, "hold_days")
						}, tradePnl >= 0 ? 0xFF159A6B : 0xFFD64550);
					}
				}
			} catch (Exception e) {
				activity.addNoteText(activity.tradesContainer, AppUtils.getUsLocalized(activity, "load_fail"));
			}
			return;
		}
		activity.monthlyContainer.removeAllViews();
		activity.summaryContainer.removeAllViews();
		activity.tradesContainer.removeAllViews();
		// This branch does not check isFinishing or isDestroyed. It clears all three containers
		// and stops early when the stats body is null.
		if (results[0] == null) {
			activity.addNoteText(activity.summaryContainer, "Failed to load data. Check network.");
			return;
		}
		try {
			JSONObject response = new JSONObject(results[0]);
			// The response code is not checked here, and only a missing data object triggers the
			// no-data note.
			JSONObject data = response.optJSONObject("data");
			if (data == null) {
				activity.addNoteText(activity.summaryContainer, "No data available.");
				return;
			}
			activity.addSectionHeader(activity.summaryContainer, "AI PERFORMANCE");
			LinearLayout kpiRow = new LinearLayout(activity);
			kpiRow.setOrientation(LinearLayout.HORIZONTAL);
			kpiRow.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			double fwr = data.optDouble("meaningful_win_rate", 0.0);
			double pf = data.optDouble("profit_factor", 0.0);
			double ftp = data.optDouble("meaningful_total_pnl", 0.0);
			// Win rate is green at 50 or above. Profit factor is green at 2.0 or above, gold from
			// 1.0 and red below that, so 2.5, 1.3 and 0.8 give green, gold and red.
			kpiRow.addView(activity.createStatTile("Win Rate", String.format(Locale.US, "%.0f%%", fwr),
					fwr >= 50 ? 0xFF00C853 : 0xFFFF5252));
			// A 6dp-wide view separates each pair of tiles.
			View d1 = new View(activity);
			d1.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(6), 1));
			kpiRow.addView(d1);
			kpiRow.addView(activity.createStatTile("Profit Factor", String.format(Locale.US, "%.2f", pf),
					pf >= 2.0 ? 0xFF00C853 : (pf >= 1.0 ? 0xFFD4AF37 : 0xFFFF5252)));
			View d2 = new View(activity);
			d2.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(6), 1));
			kpiRow.addView(d2);
			kpiRow.addView(activity.createStatTile("Total P&L", String.format(Locale.US, "%+.2f", ftp),
					ftp >= 0 ? 0xFF00C853 : 0xFFFF5252));
			activity.summaryContainer.addView(kpiRow);
			activity.addSpacer(activity.summaryContainer, 10);
			int totalMeaningful = data.optInt("meaningful_trades", 0);
			int totalTrades = data.optInt("total_trades", 0);
			int openPositions = data.optInt("open_positions", 0);
			double avgWin = data.optDouble("avg_win_pct", 0.0);
			double avgLoss = data.optDouble("avg_loss_pct", 0.0);
			double avgHold = data.optDouble("avg_hold_days", 0.0);
			activity.addColoredRow(activity.summaryContainer, "Meaningful Trades", totalMeaningful + " / " + totalTrades + " total", 0xFFE8E8E8);
			activity.addColoredRow(activity.summaryContainer, "Open Positions", openPositions + " stocks", 0xFFE8E8E8);
			activity.addColoredRow(activity.summaryContainer, "Avg Win", String.format(Locale.US, "+%.2f%%", avgWin), 0xFF00C853);
			activity.addColoredRow(activity.summaryContainer, "Avg Loss", String.format(Locale.US, "%.2f%%", avgLoss), 0xFFFF5252);
			activity.addColoredRow(activity.summaryContainer, "Avg Hold Period", String.format(Locale.US, "%.1f days", avgHold), 0xFFE8E8E8);
			activity.addSectionHeader(activity.monthlyContainer, "HIGHLIGHTS");
			JSONObject best = data.optJSONObject("best_trade");
			JSONObject worst = data.optJSONObject("worst_trade");
			// The best and worst rows show the name, falling back to the code. Either row is
			// omitted when its object is missing.
			if (best != null) {
				activity.addPositionRow(activity.monthlyContainer, "BEST TRADE", best.optString("name", best.optString("code", "")),
						best.optString("code", ""), best.optDouble("pnl_pct", 0.0), true);
			}
			if (worst != null) {
				activity.addSpacer(activity.monthlyContainer, 6);
				activity.addPositionRow(activity.monthlyContainer, "WORST TRADE", worst.optString("name", worst.optString("code", "")),
						worst.optString("code", ""), worst.optDouble("pnl_pct", 0.0), false);
			}
			activity.addSpacer(activity.monthlyContainer, 10);
			activity.addSectionHeader(activity.monthlyContainer, "ENGINE BREAKDOWN");
			JSONObject scannerStats = data.optJSONObject("scanner_stats");
			JSONObject signalStats = data.optJSONObject("signal_stats");
			if (scannerStats != null) {
				activity.addTradeSummary(activity.monthlyContainer, "AI Scanner",
						scannerStats.optInt("total", 0), scannerStats.optInt("wins", 0),
						scannerStats.optDouble("win_rate", 0.0), scannerStats.optDouble("total_pnl", 0.0));
			}
			activity.addSpacer(activity.monthlyContainer, 4);
			if (signalStats != null) {
				activity.addTradeSummary(activity.monthlyContainer, "Data Monitor",
						signalStats.optInt("total", 0), signalStats.optInt("wins", 0),
						signalStats.optDouble("win_rate", 0.0), signalStats.optDouble("total_pnl", 0.0));
			}
			activity.addSectionHeader(activity.tradesContainer, "TOP PERFORMERS");
			JSONArray tops = data.optJSONArray("top_performers");
			if (tops != null && tops.length() > 0) {
				// Every top performer is listed with a one-based rank. A non-object entry makes
				// getJSONObject throw, which ends rendering with a parse error note.
				for (int i = 0; i < tops.length(); i++) {
					JSONObject t = tops.getJSONObject(i);
					activity.addRankedRow(t.optDouble("pnl_pct", 0.0), i + 1, activity.tradesContainer,
							t.optString("name", t.optString("code", "")),
							t.optString("code", ""), t.optString("buy_date", "") + " ~ " + t.optString("sell_date", ""));
				}
			} else {
				activity.addNoteText(activity.tradesContainer, "No closed trades yet.");
			}
			activity.addSpacer(activity.tradesContainer, 10);
			activity.addSectionHeader(activity.tradesContainer, "RECENT TRADES");
			// A null trades body is replaced by "{}", which parses to no data, so the recent
			// trades header appears with nothing under it.
			String tradesStr = results[1] == null ? "{}" : results[1];
			JSONObject tradesResp = new JSONObject(tradesStr);
			JSONObject tradesData = tradesResp.optJSONObject("data");
			JSONArray trades = tradesData == null ? null : tradesData.optJSONArray("trades");
			if (trades != null) {
				int shown = 0;
				// Shows at most ten trades. Trades with both pnl 0 and hold_days 0 are skipped and
				// do not count toward the ten.
				for (int i = 0; i < trades.length() && shown < 10; i++) {
					JSONObject tr = trades.getJSONObject(i);
					double pnl = tr.optDouble("pnl", 0.0);
					int holdDays = tr.optInt("hold_days", 0);
					if (pnl == 0.0 && holdDays == 0) {
						continue;
					}
					String code = tr.optString("code", "");
					String name = tr.optString("name", code);
					double pnlPct = tr.optDouble("pnl_pct", 0.0);
					String buyDate = tr.optString("buy_date", "");
					String sellDate = tr.optString("sell_date", "");
					String dates = buyDate + (sellDate.isEmpty() ? "" : " ~ " + sellDate);
					activity.addTradeRow(pnlPct, holdDays, activity.tradesContainer, name, code, dates);
					shown++;
				}
				// The note appears only when trades exist and every one was skipped.
				if (shown == 0) {
					activity.addNoteText(activity.tradesContainer, "All recent trades are same-day entries.");
				}
			}
		} catch (Exception e) {
			// Any exception in this branch adds a note with the exception message to the summary
			// container, after whatever was already rendered.
			activity.addNoteText(activity.summaryContainer, "Parse error: " + e.getMessage());
		}
	}
}
