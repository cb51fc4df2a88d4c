package net.mivorio.dev260045.app480537;

import android.os.AsyncTask;

/**
 * What the track info tasks share: each looks up one item off the main thread and reports to
 * its listener on the main thread, unless it was cancelled. The screens keep the running one
 * in one field so they can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
