package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The screen keeps the running one in pendingTask and cancels it
 * when the "getting track info" dialog is cancelled. Results are delivered in onPostExecute, on
 * the main thread, so a cancelled lookup reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
