/*
 * Fetches a LINE user's friend lists on background threads and reports the friends who are not
 * also same-channel friends. GetMyFriendBatchTask first asks for one friend to learn the total,
 * then pages through the list in blocks of up to 500. It keeps either the gathered Users or the
 * future that failed. GetMyGameFriendBatchTask reuses that loop with the same-channel friend call.
 * GetNonGameFriendBatchTask runs both tasks on the shared executor, waits for each one, removes
 * game friends by mid, and hands the result or an error code to the listener on the UI thread,
 * through the activity returned by LGResourceUtil.
 */
package com.linecorp.lgcorelite;

import com.linecorp.game.commons.android.Log;
import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.enums.LGCoreLiteErrorMsg;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.util.LGResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.ApiRequestFutureListener;
import jp.line.android.sdk.api.FutureStatus;
import jp.line.android.sdk.exception.LineSdkApiError;
import jp.line.android.sdk.exception.LineSdkApiException;
import jp.line.android.sdk.exception.LineSdkApiServerError;
import jp.line.android.sdk.model.User;
import jp.line.android.sdk.model.Users;

final class APITasks {

	private static final String TAG = "APITasks";

	/**
	 * Milliseconds that each await allows for one request before that request is cancelled.
	 */
	private static final int API_REQUEST_WAIT_TIMEOUT = 10_000;

	public static final ThreadPoolExecutor getAPITaskExecutor() {
		return sAPITasksExecutor;
	}

	private final static SynchronousQueue<Runnable> sPoolWorkQueue = new SynchronousQueue<Runnable>();

	/**
	 * With a SynchronousQueue nothing waits in a queue: once the four core threads are busy, each
	 * submit starts a new thread, and extra threads that sit idle end after one second.
	 */
	private final static ThreadPoolExecutor sAPITasksExecutor = new ThreadPoolExecutor(
			4,
			Integer.MAX_VALUE,
			1L,
			TimeUnit.SECONDS,
			sPoolWorkQueue);

	/**
	 * Page size cap; a total of 1234 friends is fetched as pages of 500, 500 and 234.
	 */
	private static final int MAX_FRIEND_GET_LIMIT = 500;

	static class GetMyFriendBatchTask implements Runnable {

		/**
		 * Left null after a timeout or a failure; callers tell the two apart by whether
		 * mFailedFuture is also set.
		 */
		protected Users mReturnUsers = null;

		/**
		 * Set only when a request finishes with a status other than SUCCESS; a timeout leaves it
		 * null.
		 */
		protected ApiRequestFuture<Users> mFailedFuture = null;

		protected final LineSdkContext mLineSdkContext;
		protected LGCoreLiteSocialGraphListener mListener;

		public GetMyFriendBatchTask(LineSdkContext lineSdkContext, LGCoreLiteSocialGraphListener listener) {
			mLineSdkContext = lineSdkContext;
			mListener = listener;
		}

		/**
		 * Overridden by the subclass to change which list is paged; run passes a start index that
		 * begins at 1.
		 */
		protected ApiRequestFuture<Users> doAPI(int start, int count, ApiRequestFutureListener<Users> listener) {
			return mLineSdkContext.getApiClient().getFriends(start, count, listener);
		}

		public ApiRequestFuture<Users> getFailedFuture() {
			return mFailedFuture;
		}

		public Users getReturnUsers() {
			return mReturnUsers;
		}

		@Override
		public void run() {
			// The first request asks for a single friend only so that the response's total can
			// size the paging loop.
			int requestCount = 1;
			int start = 1;

			ApiRequestFuture<Users> userFuture = doAPI(start, requestCount, null);
			// await returns false when the 10 second wait runs out; that case is cancelled in the
			// else branch without setting a failed future.
			boolean stopped = userFuture.await(API_REQUEST_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);

			if (stopped) {

				// Polls in 1 ms sleeps until the future has left PROCESSING, so getStatus below
				// reads a settled status.
				while (!userFuture.isDone() || userFuture.getStatus() == FutureStatus.PROCESSING) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ignore) {
					}
				}

				switch (userFuture.getStatus()) {
					case SUCCESS:
						requestCount = userFuture.getResponseObject().total;
						// Created before paging starts, with an empty list that each successful
						// page appends to.
						mReturnUsers = new Users(requestCount, 1, requestCount, requestCount, new ArrayList<User>());

						// requestCount now counts friends still to fetch, so a total of 0 skips
						// paging and leaves an empty result.
						while (requestCount > 0) {

							int limit = MAX_FRIEND_GET_LIMIT;
							if (requestCount > MAX_FRIEND_GET_LIMIT) {
								limit = MAX_FRIEND_GET_LIMIT;
							} else {
								limit = requestCount;
							}

							userFuture = doAPI(start, limit, null);
							stopped = userFuture.await(API_REQUEST_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);

							if (stopped) {
								while (!userFuture.isDone() || userFuture.getStatus() == FutureStatus.PROCESSING) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ignore) {
									}
								}
								switch (userFuture.getStatus()) {
									case SUCCESS:
										Users users =  userFuture.getResponseObject();

										for (User user : users.userList) {
											mReturnUsers.userList.add(user);
										}
										// Advances by the requested limit rather than by the
										// number of users returned, so the loop ends even if a
										// page comes back short.
										start += limit;
										requestCount -= limit;

										break;
									default:
										// A failed page throws away the friends gathered so far,
										// so callers see either the whole list or none of it.
										mFailedFuture = userFuture;
										mReturnUsers = null;

										Log.e(TAG, "Failed Future:"+mFailedFuture.toString());
										return;
								}
							} else {
								// Timed out: cancel
								userFuture.cancel();
								mReturnUsers = null;
								return;
							}
						}
						break;
					default:
						// The count request failed, so mReturnUsers was never created and stays
						// null.
						mFailedFuture = userFuture;

						Log.e(TAG, "Failed Future:"+mFailedFuture.toString());
						return;
				}

			} else {
				// Timed out: cancel
				userFuture.cancel();
				return;
			}
		}
	}

	static class GetMyGameFriendBatchTask extends GetMyFriendBatchTask {

		public GetMyGameFriendBatchTask(LineSdkContext lineSdkContext, LGCoreLiteSocialGraphListener listener) {
			super(lineSdkContext, listener);
		}

		@Override
		protected ApiRequestFuture<Users> doAPI(int start, int count, ApiRequestFutureListener<Users> listener) {
			return mLineSdkContext.getApiClient().getSameChannelFriend(start, count, listener);
		}
	}

	/**
	 * Combines the two batch tasks into a list of friends outside the game. It blocks on both
	 * futures, so it needs to run off the UI thread.
	 */
	static class GetNonGameFriendBatchTask implements Runnable {
		private Users mMyFriends = null;
		private Users mMyGameFriends = null;
		private ApiRequestFuture<Users> mFailedFuture = null;
		private GetMyFriendBatchTask mMyFriendsTask = null;
		private GetMyGameFriendBatchTask mMyGameFriendsTask = null;

		private final LineSdkContext mLineSdkContext;
		private LGCoreLiteSocialGraphListener mListener;

		public GetNonGameFriendBatchTask(LineSdkContext lineSdkContext, GetMyFriendBatchTask myFriendsTask, GetMyGameFriendBatchTask myGameFriendsTask, LGCoreLiteSocialGraphListener listener) {
			mLineSdkContext = lineSdkContext;
			mMyFriendsTask = myFriendsTask;
			mMyGameFriendsTask = myGameFriendsTask;
			mListener = listener;
		}

		/**
		 * The listener is called on the UI thread, and at most once per call; a null listener
		 * drops the result. Every error path passes an empty Users object instead of null.
		 */
		protected void onPostExecute(final Users topUsers){
			// Ui thread 에서 실행
			LGResourceUtil.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						if (mFailedFuture != null) {
			        		// Only CANCELED and FAILED futures are inspected further; any other
			        		// status falls through to the UNKNOWN report below.
			        		switch (mFailedFuture.getStatus()) {
			    	            case CANCELED:
			    	            case FAILED:
			    	            	Throwable e = mFailedFuture.getCause();

			    	                if (e instanceof LineSdkApiException) {

			    	                    LineSdkApiException apiException = (LineSdkApiException) e;
			    	                    boolean expired = apiException.isAccessTokenExpired();
			    	                    // An expired token also logs the user out through the auth
			    	                    // manager before the listener receives
			    	                    // EXPIRED_ACCESS_TOKEN.
			    	                    if (expired) {
			    	                        Log.e(TAG, "The access token was already expired.\nShould logout and remove the access token.");
			    	                		mLineSdkContext.getAuthManager().logout();
			    	                		mListener.onGetMyNonGameFriendsAsyncComplete(LGCoreLiteError.EXPIRED_ACCESS_TOKEN.getCode(), LGCoreLiteErrorMsg.EXPIRED_ACCESSTOKEN.getMsg(), new Users(0, 0, 0, 0, new ArrayList<User>()));

			    	                        return;
			    	                    }

			    	                    LineSdkApiError apiError = apiException.apiError;

			    	                    Log.d(TAG, "profile httpStatusCode:" + apiException.httpStatusCode);
			    	                    Log.d(TAG, "profile apiException(" + apiException.getMessage() + "):" + apiException.getLocalizedMessage());

			    	                    switch (apiError) {
			    	                        case NOT_FOUND_ACCESS_TOKEN:
			    	                            Log.e(TAG, "Access token not found.");
			    	                    		mListener.onGetMyNonGameFriendsAsyncComplete(LGCoreLiteError.NOT_EXIST_ACCESS_TOKEN.getCode(), LGCoreLiteErrorMsg.NOT_EXIST_ACCESSTOKEN.getMsg(), new Users(0, 0, 0, 0, new ArrayList<User>()));
			    	                            return;
			    	                        case SERVER_ERROR:
			    	                            LineSdkApiServerError serverError = apiException.serverError;
			    	                            if (serverError != null) {
			    	                                int statusCode = serverError.statusCode;
			    	                                String statusMessage = serverError.statusMessage;
			    	                                Log.e(TAG, "The error was returned from a server. statusCode:" + statusCode + ", statusMessage:" + statusMessage);
			    	                        		mListener.onGetMyNonGameFriendsAsyncComplete(LGCoreLiteError.CHANNEL_API_FAIL.getCode(), statusMessage, new Users(0, 0, 0, 0, new ArrayList<User>()));
			    	                            } else {
			    	                                Log.e(TAG, "serverError is empty");
			    	                        		mListener.onGetMyNonGameFriendsAsyncComplete(LGCoreLiteError.CHANNEL_API_FAIL.getCode(), apiException.getMessage(), new Users(0, 0, 0, 0, new ArrayList<User>()));
			    	                            }
			    	                            return;
			    	                        case ILLEGAL_RESPONSE:
			    	                            Log.e(TAG, "A format of the response was unusual.");
			    	                    		mListener.onGetMyNonGameFriendsAsyncComplete(LGCoreLiteError.CHANNEL_API_FAIL.getCode(), apiException.getMessage(), new Users(0, 0, 0, 0, new ArrayList<User>()));
			    	                            return;
			    	                        case UNKNOWN:
			    	                            Log.e(TAG, "Unexpected error occurred.");
			    	                    		mListener.onGetMyNonGameFriendsAsyncComplete(LGCoreLiteError.CHANNEL_API_FAIL.getCode(), apiException.getMessage(), new Users(0, 0, 0, 0, new ArrayList<User>()));
			    	                            return;
			    	                        // Any other apiError value returns without calling the
			    	                        // listener.
			    	                        default:
			    	                            return;
			    	                    }
			    	                }
			    	                // A cause that is not a LineSdkApiException breaks out here
			    	                // and ends up reported as UNKNOWN.
			    	                break;
			    	            default:
			    	            	break;
							}

	                		Log.e(TAG, "Uncatched Error.");
	                		mListener.onGetMyNonGameFriendsAsyncComplete(LGCoreLiteError.UNKNOWN.getCode(), LGCoreLiteErrorMsg.UNKNOWN_ERROR.getMsg(), new Users(0, 0, 0, 0, new ArrayList<User>()));


			        	} else if (topUsers != null) {
			            	mListener.onGetMyNonGameFriendsAsyncComplete(LGCoreLiteError.NONE.getCode(), LGCoreLiteErrorMsg.NONE.getMsg(), topUsers);
			        	} else {
	                		mListener.onGetMyNonGameFriendsAsyncComplete(LGCoreLiteError.UNKNOWN.getCode(), LGCoreLiteErrorMsg.UNKNOWN_ERROR.getMsg(), new Users(0, 0, 0, 0, new ArrayList<User>()));
			        	}
			        }
				}
			});
		}

		@Override
		public void run() {

			// 병렬 처리
			Future<?> getMyFriendsFuture = sAPITasksExecutor.submit(mMyFriendsTask);
			Future<?> getMyGameFriendsFuture = sAPITasksExecutor.submit(mMyGameFriendsTask);

			// Both tasks were submitted before either wait, so they run in parallel; exceptions
			// thrown by get are ignored, and each task's fields are read instead.
			try {
				getMyFriendsFuture.get();
			} catch (Exception e) {
			}

			// When the friend list fails, the game-friend result is never read, although that task
			// still runs to the end on the pool.
			mFailedFuture = mMyFriendsTask.getFailedFuture();
			if (mFailedFuture == null) {
				mMyFriends = mMyFriendsTask.getReturnUsers();

				if (mMyFriends == null) {
					onPostExecute(null);
				} else {
					try {
						getMyGameFriendsFuture.get();
					} catch (Exception e){}

					mFailedFuture = mMyGameFriendsTask.getFailedFuture();
					if (mFailedFuture == null) {
						mMyGameFriends = mMyGameFriendsTask.getReturnUsers();

						if (mMyGameFriends == null) {
							onPostExecute(null);
						} else {
							// Edits the friend list in place: game friends' mids are collected in
							// a map, and each friend whose mid appears there is removed through
							// the iterator.
							List<User> friends = mMyFriends.userList;
							HashMap<String, User> userMap = new HashMap<String, User>();
							for (User user : mMyGameFriends.userList) {
								userMap.put(user.mid, user);
							}

							Iterator<User> iterator = friends.iterator();

							// For example, 120 friends of whom 30 have matching mids leave 90, and
							// that size fills each count of the Users passed on.
							while (iterator.hasNext()) {
								User user = iterator.next();
								if (userMap.containsKey(user.mid)) {
									iterator.remove();
								}
							}

							// 임의로 구성한다.
							onPostExecute(new Users(friends.size(), 1, friends.size(), friends.size(), friends));
						}
					} else {
						onPostExecute(null);
					}
				}
			} else {
				onPostExecute(null);
			}
		}
	}
}
