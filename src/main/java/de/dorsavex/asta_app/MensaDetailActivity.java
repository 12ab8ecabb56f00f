/*
 * Shows one cafeteria dish in detail: a header with its text, prices, extra price note, ingredient
 * and additive hints and five vote buttons with per-vote counts, followed by a list of user
 * comments. onCreate reads the dish and its id from the launching intent, builds a
 * MensaRatingStore for that id and wires a CommentAdapter, registered as the store's observer,
 * into a HeaderListAdapter that asks this activity for the header view. On every start,
 * LoadRatingTask downloads the dish's ratings into a cache file and then calls the store's load
 * method, and onStop trims the cache. Tapping a vote button records the choice in the rating field
 * and reveals the comment box. The send button runs SendRatingTask, which posts the vote, the
 * comment, a user id kept in the activity's preferences and a hashcash stamp, saves the rating
 * locally on success and reloads the ratings.
 */
package de.dorsavex.asta_app;

import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.campus.RatingDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Implements HeaderListAdapter.HeaderViewProvider so the adapter built in onCreate can request its
 * header view from getHeaderView.
 */
public class MensaDetailActivity
    extends AppCompatActivity
    implements HeaderListAdapter.HeaderViewProvider
{
    /**
     * Button ids in vote order: index 0 is vote 1, so a vote v maps to voteButtonIds[v - 1], which
     * refreshCommentBox relies on.
     */
    private static final int[] voteButtonIds = {
            R.id.btn_vote1,
            R.id.btn_vote2,
            R.id.btn_vote3,
            R.id.btn_vote4,
            R.id.btn_vote5
    };

    /**
     * Count text views in the same order as voteButtonIds; getHeaderView fills index i with the
     * count for vote i + 1.
     */
    private static final int[] voteTextIds = {
            R.id.text_votes1,
            R.id.text_votes2,
            R.id.text_votes3,
            R.id.text_votes4,
            R.id.text_votes5
    };

    /**
     * Dish shown in the header, taken from the intent's "produktdata" parcel; mealId keys both the
     * server requests and the local rating store.
     */
    private MensaPlan.Dish  meal;
    private int             mealId;

    /**
     * Holds the server-loaded votes and comments for mealId; the comment adapter reads it on every
     * getCount and getView call.
     */
    private MensaRatingStore    ratingRepository;
    private ListView            commentList;

    /**
     * Stays 0 until a vote button is tapped; onRateClick uses 0 to detect the first choice, and
     * SendRatingTask sends whatever value it holds.
     */
    private int             rating = 0;       // 1=lecker, 2=gut, 3=naja, 4=schlecht, 5=eklig.

    /**
     * Builds one sentence: an opening phrase chosen from the dish's diet tags, then the known
     * ingredient names and all non-null labels joined by ", ", ending with a period. For example,
     * ingredients ["V", "S"] and labels ["1", "99"] give the vegetarisch_enthaelt text, then
     * schwein, then ", " and farbstoffe, then ", <99>" and finally ".".
     */
    private String buildIngredientsText(final MensaPlan.Dish dish)
    {
        // Stays true until the first hint is appended; it decides whether a separator is needed
        // and, at the end, whether nothing was listed.
        boolean firstHint = true;
        final StringBuilder buffer = new StringBuilder();

        // The checks are exact element matches and they are ordered: "VEG" is tested before "V",
        // so a dish with both gets the vegan opening, and "B" picks the bio variant in each
        // branch.
        buffer.append(getString(
                dish.ingredients.contains("VEG")
                ? (dish.ingredients.contains("B")
                   ? R.string.vegan_bio_enthaelt
                   : R.string.vegan_enthaelt)
                : (dish.ingredients.contains("V")
                   ? (dish.ingredients.contains("B")
                      ? R.string.vegetarisch_bio_enthaelt
                      : R.string.vegetarisch_enthaelt)
                   : (dish.ingredients.contains("B")
                      ? R.string.bio_enthaelt
                      : R.string.enthaelt
                   )
                )
        ));

        // Ingredient codes missing from the switch, such as the diet tags "VEG", "V" and "B",
        // yield no text and are skipped without a separator.
        for (final String ingredient : dish.ingredients)
        {
            String ingredientText = null;

            switch (ingredient)
            {
                case "R":
                    ingredientText = getString(R.string.rind);
                    break;
                case "KNO":
                    ingredientText = getString(R.string.knoblauch);
                    break;
                case "G":
                    ingredientText = getString(R.string.gefluegel);
                    break;
                case "F":
                    ingredientText = getString(R.string.fisch);
                    break;
                case "S":
                    ingredientText = getString(R.string.schwein);
                    break;
                case "L":
                    ingredientText = getString(R.string.lamm);
                    break;
                case "K":
                    ingredientText = getString(R.string.kalb);
                    break;
                case "A":
                    ingredientText = getString(R.string.ethanol);
                    break;
            }

            if (ingredientText != null)
            {
                if (firstHint)
                {
                    firstHint = false;
                }
                else
                {
                    buffer.append(", ");
                }

                buffer.append(ingredientText);
            }
        }

        // Unlike ingredients, every non-null label is listed: the separator is written before the
        // lookup, and unknown codes appear in angle brackets, so "99" becomes "<99>".
        for (final String label : dish.labels)
        {
            if (label != null)
            {
                if (firstHint)
                {
                    firstHint = false;
                }
                else
                {
                    buffer.append(", ");
                }

                String labelText = null;

                switch (label)
                {
                    case "40":
                        labelText = getString(R.string.gluten);
                        break;
                    case "43":
                        labelText = getString(R.string.fisch);
                        break;
                    case "46":
                        labelText = getString(R.string.milch);
                        break;
                    case "6":
                        labelText = getString(R.string.geschwaerzte_oliven);
                        break;
                    case "m.a":
                        labelText = getString(R.string.ethanol);
                        break;
                    case "1":
                        labelText = getString(R.string.farbstoffe);
                        break;
                    case "2":
                        labelText = getString(R.string.konservierungsstoffe);
                        break;
                    case "3":
                        labelText = getString(R.string.antioxidationsmittel);
                        break;
                    case "4":
                        labelText = getString(R.string.geschmacksverstaerker);
                        break;
                    case "5":
                        labelText = getString(R.string.sulfite);
                        break;
                    case "50":
                        labelText = getString(R.string.sesamsamen);
                        break;
                    case "51":
                        labelText = getString(R.string.schwefeldioxid);
                        break;
                    case "52":
                        labelText = getString(R.string.lupinen);
                        break;
                    case "7":
                        labelText = getString(R.string.gewachstes_obst);
                        break;
                    case "8":
                        labelText = getString(R.string.phosphate);
                        break;
                    case "9":
                        labelText = getString(R.string.suessungsmittel);
                        break;
                    case "49":
                        labelText = getString(R.string.senf);
                        break;
                    case "40a":
                        labelText = getString(R.string.weizen);
                        break;
                    case "40b":
                        labelText = getString(R.string.roggen);
                        break;
                    case "40c":
                        labelText = getString(R.string.gerste);
                        break;
                    case "40d":
                        labelText = getString(R.string.hafer);
                        break;
                    case "40e":
                        labelText = getString(R.string.dinkel);
                        break;
                    case "40f":
                        labelText = getString(R.string.kamut);
                        break;
                    case "41":
                        labelText = getString(R.string.krebstiere);
                        break;
                    case "42":
                        labelText = getString(R.string.eier);
                        break;
                    case "44":
                        labelText = getString(R.string.erdnuesse);
                        break;
                    case "45":
                        labelText = getString(R.string.soja);
                        break;
                    case "47a":
                        labelText = getString(R.string.mandeln);
                        break;
                    case "47b":
                        labelText = getString(R.string.haselnuesse);
                        break;
                    case "47c":
                        labelText = getString(R.string.walnuesse);
                        break;
                    case "47d":
                        labelText = getString(R.string.cashewkerne);
                        break;
                    case "47e":
                        labelText = getString(R.string.pecanuesse);
                        break;
                    case "47f":
                        labelText = getString(R.string.paranuesse);
                        break;
                    case "47g":
                        labelText = getString(R.string.pistazien);
                        break;
                    case "47h":
                        labelText = getString(R.string.macadamia);
                        break;
                    case "48":
                        labelText = getString(R.string.sellerie);
                        break;
                    case "53":
                        labelText = getString(R.string.weichtiere);
                        break;
                    case "10":
                        labelText = getString(R.string.phenylalaninquelle);
                        break;
                    case "47":
                        labelText = getString(R.string.schalenfruechte);
                        break;
                }

                if (labelText != null)
                    buffer.append(labelText);
                else
                    buffer.append("<").append(label).append(">");
            }
        }

        // Reached only when no ingredient or label produced text; a dish whose text is exactly
        // "Tagesangebot" then gets an empty string with no period.
        if (firstHint)
        {
            // "Keine Zusatzstoffe" anhängen, wenn keine gekennzeichnet sind.
            if (dish.text.equals("Tagesangebot"))
                return "";

            buffer.append(getString(R.string.keine_zusatzstoffe));
        }
        // The closing period follows either the last listed item or the keine_zusatzstoffe text.
        buffer.append('.');

        // Below API 18 every soft hyphen (U+00AD) is removed from the result; from API 18 on the
        // text is returned as built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return buffer.toString().replace("\u00ad", "");
        }
        else
        {
            return buffer.toString();
        }
    }

    /**
     * List adapter for the comment rows. It keeps no data of its own and reads ratingRepository on
     * each call, and as an Observer of that store it redraws whenever the store notifies.
     */
    public class CommentAdapter extends BaseAdapter
        implements Observer
    {
        private LayoutInflater inflater;

        public CommentAdapter(Context context)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A single row layout, so every position reports view type 0 and any row can be recycled
         * for any other.
         */
        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        /**
         * Items are not exposed: getItemId returns the same id for every row, getItem returns null
         * and hasStableIds reports false.
         */
        @Override
        public long getItemId(int i)
        {
            return 1;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public int getCount()
        {
            // A null comment list counts as an empty list.
            final List<MensaRatingStore.Comment> comments = ratingRepository.getComments();

            if (comments == null)
            {
                return 0;
            }
            else
            {
                return comments.size();
            }
        }

        /**
         * Reuses the recycled view when one is given and inflates a new row otherwise; if the
         * store returns null, the row is returned unfilled.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if (view == null)
            {
                // Inflated without attaching, because the list attaches the row itself.
                view = inflater.inflate(R.layout.fragment_mensa_kommentar, viewGroup, false);
            }

            final List<MensaRatingStore.Comment> comments = ratingRepository.getComments();

            if (comments != null)
            {
                final MensaRatingStore.Comment comment = comments.get(i);
                // Relative time with minute resolution, measured from now, so a comment written
                // five minutes ago shows as a five-minute span rather than a clock time.
                final CharSequence dateText = DateUtils.getRelativeTimeSpanString(
                        comment.date.getTime(),
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS
                );
                final int faceResId;
                // default shares the branch with case 3, so any vote outside 1 to 5 shows the naja
                // face.
                switch (comment.vote)
                {
                    default:
                    case 3: // naja
                        faceResId = R.drawable.emoji_naja;
                        break;
                    case 1: // lecker
                        faceResId = R.drawable.emoji_lecker;
                        break;
                    case 2: // gut
                        faceResId = R.drawable.emoji_gut;
                        break;
                    case 4: // schlecht
                        faceResId = R.drawable.emoji_schlecht;
                        break;
                    case 5: // eklig
                        faceResId = R.drawable.emoji_ekelhaft;
                        break;
                }

                // Context.getDrawable(int) is available from API 21.
                final Drawable face = MensaDetailActivity.this.getDrawable(faceResId);

                ((TextView) view.findViewById(R.id.text_comment)).setText(comment.text);
                ((TextView) view.findViewById(R.id.text_datum)).setText(dateText);
                ((ImageView) view.findViewById(R.id.img_stimme)).setImageDrawable(face);
            }

            return view;
        }

        /**
         * Called when the store notifies its observers; redrawing makes getCount and getView read
         * the new comment list.
         */
        @Override
        public void update(Observable observable, Object o)
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the highlight on all five vote buttons by painting them white; onRateClick then greys
     * the chosen one, so at most one is highlighted.
     */
    private void resetVoteButtons(final View root)
    {
        for (final int id : voteButtonIds)
        {
            root
                    .findViewById(id)
                    .setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Syncs the vote buttons and comment box with the rating saved locally for mealId. A null root
     * returns at once, such as when SendRatingTask's findViewById finds no view with the given id.
     */
    private void refreshCommentBox(final View root)
    {
        if (root == null)
            return;

        final RatingDatabase store = RatingDatabase.getInstance(this);
        final Pair<Integer, String> vote = store.getRating(mealId);
        final EditText commentView = root
                .findViewById(R.id.edit_comment);

        // A saved rating is replayed through onRateClick, which sets rating, greys the button and
        // shows the comment box. vote.first must be 1 to 5 because it indexes voteButtonIds as
        // vote.first - 1; vote 4 selects btn_vote4.
        if (vote != null)
        {
            onRateClick(root.findViewById(voteButtonIds[vote.first - 1]));
            commentView.setText(vote.second);
            root.findViewById(R.id.text_comment_box).setVisibility(View.GONE);
            root.findViewById(R.id.text_comment_box_again).setVisibility(View.VISIBLE);
        }
        else
        {
            // With no saved rating, the highlights are cleared and the first-time heading is shown
            // instead of the repeat one; the rating field keeps its current value.
            resetVoteButtons(root);
            commentView.setText("");
            root.findViewById(R.id.text_comment_box).setVisibility(View.VISIBLE);
            root.findViewById(R.id.text_comment_box_again).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the header once and refreshes only the vote counts on later calls: when oldView is
     * given, the dish fields and comment box stay as they are, while the counts are rewritten or
     * hidden on every call.
     */
    @Override
    public View getHeaderView(final View oldView, final ViewGroup parent)
    {
        View rootView = oldView;
        if (rootView == null)
        {
            rootView =
                    ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.fragment_mensa_detail, parent, false);
            // Static dish fields are filled only here, when the header is first inflated. The key
            // and extra rows are hidden when their text is null or empty, and prices are joined
            // with "  /  ", so prices "2,50" and "3,80" read "2,50  /  3,80".
            final TextView produktIdView = rootView.findViewById(R.id.mensaplan_pk);
            produktIdView.setText(meal.key);
            produktIdView.setVisibility(
                    meal.key == null || meal.key.length() == 0 ? View.GONE : View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.mensaplan_text)).setText(meal.text);
            ((TextView) rootView.findViewById(R.id.mensaplan_preis)).setText(TextUtils.join("  /  ", meal.prices));
            final TextView preisExtraView = rootView.findViewById(R.id.mensaplan_preisextra);
            preisExtraView.setText(meal.extra);
            preisExtraView.setVisibility(
                    meal.extra == null || meal.extra.length() == 0 ? View.GONE : View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.mensaplan_inhaltsstoffe)).setText(buildIngredientsText(meal));

            // Evtl. macht sich das besser ohne Animation...
            final LayoutTransition transition = new LayoutTransition();
            // Views that become visible in the header, such as the comment box shown by
            // onRateClick, animate in after a start delay of 3 milliseconds.
            transition.setStartDelay(LayoutTransition.APPEARING, 3);
            ((ViewGroup)rootView).setLayoutTransition(transition);

            // Restores a rating saved earlier for this dish, so returning users see their previous
            // vote and comment.
            refreshCommentBox(rootView);
        }

        // Counts are shown only once the store has loaded, with index i showing getVote(i + 1), so
        // text_votes1 holds the count for vote 1. Before that the views are INVISIBLE, which keeps
        // their space in the layout.
        if (!ratingRepository.isUnloaded())
        {
            final Locale locale = Locale.getDefault();

            for (int i = 0; i < voteTextIds.length; i++)
            {
                final TextView voteTextView = rootView.findViewById(voteTextIds[i]);

                voteTextView.setText(String.format(locale,
                        "%d",
                        ratingRepository.getVote(i + 1)));

                voteTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            for (final int id : voteTextIds)
            {
                rootView.findViewById(id).setVisibility(View.INVISIBLE);
            }
        }

        return rootView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, because window features must be
        // requested before the content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mensa_detail);

        final Intent callingIntent = getIntent();

        // Missing extras give mealId 0 and a null meal; getHeaderView reads meal's fields, so the
        // launcher must supply both.
        mealId = callingIntent.getIntExtra("produktid", 0);
        meal = callingIntent.getParcelableExtra("produktdata");

        // The comment adapter reads ratingRepository, so the store is created before the list
        // receives its adapter.
        final CommentAdapter commentAdapter = new CommentAdapter(this);
        final HeaderListAdapter headerAdapter = new HeaderListAdapter(
                this,
                commentAdapter);

        ratingRepository = new MensaRatingStore(this, mealId);
        // Registering the adapter as observer ties comment list redraws to the store's
        // notifications.
        ratingRepository.addObserver(commentAdapter);

        commentList = findViewById(R.id.container);
        // Ratings are not fetched here; onStart, which follows onCreate, starts the first load.
        commentList.setAdapter(headerAdapter);
    }

    /**
     * Click handler for the five vote buttons, also called from refreshCommentBox. It records the
     * choice in rating, moves the highlight to the tapped button and makes the comment box
     * visible.
     */
    public void onRateClick(final View v)
    {
        // The window's root view, so the lookups reach the header views whichever button was
        // tapped.
        final View root = v.getRootView();

        // Only on the first choice, while rating is still 0, the list scrolls smoothly to position
        // 1 after a 300 ms delay.
        if (rating == 0)
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    commentList.smoothScrollToPosition(1);
                }
            }, 300);

        resetVoteButtons(root);

        // A view that is not one of the five vote buttons leaves rating unchanged but is still
        // greyed.
        switch (v.getId())
        {
            case R.id.btn_vote1:
                rating = 1;
                break;
            case R.id.btn_vote2:
                rating = 2;
                break;
            case R.id.btn_vote3:
                rating = 3;
                break;
            case R.id.btn_vote4:
                rating = 4;
                break;
            case R.id.btn_vote5:
                rating = 5;
                break;
        }

        v.setBackgroundColor(Color.LTGRAY);

        // Anzeigen der Kommentarbox...
        root.findViewById(R.id.comment_box).setVisibility(View.VISIBLE);
    }

    /**
     * SendRatingTask reads the rating field itself, so only the comment text is passed in.
     */
    public void onSendClick(final View v)
    {
        EditText commentEdit = findViewById(R.id.edit_comment);

        new SendRatingTask().execute(commentEdit.getText().toString());
    }

    /**
     * Posts one rating. onPreExecute runs on the UI thread and shows a cancelable progress dialog,
     * then prepares userId and ratingStore. doInBackground returns the HTTP status, or 0 when
     * cancelled, -2 on a connection failure and -1 on any other exception, and onPostExecute turns
     * that code into a refresh or a toast.
     */
    class SendRatingTask
        extends AsyncTask<String, Integer, Integer>
        implements DialogInterface.OnCancelListener
    {
        private final String                     baseUrl = "https://backend.example/app-backend/mensaplan/bewertungen/";
        private final ProgressDialog             progressDialog =
                new ProgressDialog(MensaDetailActivity.this);

        /**
         * volatile because onCancel sets it on the UI thread while doInBackground reads it on the
         * worker thread.
         */
        private volatile boolean                 cancelled;
        private String                           userId;
        private RatingDatabase                   ratingStore;

        /**
         * Only sets the flag; the request is abandoned at the next check in doInBackground, and
         * once the body is written the send runs to completion.
         */
        public void cancel()
        {
            Log.d("SendRatingAsync", "Abbruch");
            cancelled = true;
        }

        @Override
        protected Integer doInBackground(String... comments)
        {
            // Only the first argument is used; onSendClick passes exactly one.
            final String comment = comments[0];

            try
            {
                // The dish id is appended to the base URL, so meal 42 is posted to the base path
                // followed by "42".
                URL url = new URL(baseUrl + mealId);
                final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Form encoding matches the key=value pairs joined by & that are written below.
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");

                conn.connect();
                // Cancellation is checked after connecting and again after the stamp is made;
                // returning 0 leads to the cancelled toast.
                if (cancelled)
                    return 0;

                final OutputStreamWriter   writer = new OutputStreamWriter(conn.getOutputStream());

                // The stamp input is userId, mealId and rating joined by commas, so user abc
                // voting 2 on meal 42 gives "abc,42,2".
                final Hashcash hashcash = Hashcash.generate(userId + "," + mealId + "," + rating, 15);
                if (cancelled)
                    return 0;

                // The hashcash and the comment are URL-encoded as UTF-8, matching the charset
                // header, while userId and rating are written as they are.
                writer.write("userid=" + userId
                        + "&rating=" + rating
                        + "&hashcash=" + URLEncoder.encode(hashcash.toString(), "UTF-8")
                        + "&comment=" + URLEncoder.encode(comment, "UTF-8"));

                writer.flush();
                writer.close();

                // getResponseCode waits for the server's reply, and the status is returned for
                // errors too so onPostExecute can map it to a message.
                final int responseCode = conn.getResponseCode();
                Log.d("SendRatingAsync", "Code: " + responseCode);

                // The rating is saved locally only on a 2xx status, so refreshCommentBox
                // afterwards shows it as the user's existing vote.
                if (responseCode >= 200 && responseCode < 300)
                    ratingStore.saveRating(mealId, rating, comment);
                return responseCode;
            }
            catch (ConnectException e)
            {
                // ConnectException is caught before the general Exception, so an unreachable
                // server yields -2 instead of -1.
                Log.d("SendRatingAsync", "Verbindungsfehler", e);
                return -2;
            }
            catch (Exception e)
            {
                Log.d("SendRatingAsync", "Exception", e);
                return -1;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(Integer rc)
        {
            // After a rotation the task outlives its activity, whose windows are gone then.
            if (!isDestroyed()) progressDialog.dismiss();

            // On a 2xx status the header is looked up by id and resynced with the newly saved
            // rating, and then the counts and comments are fetched from the server again.
            if (rc >= 200 && rc < 300)
            {
                refreshCommentBox(findViewById(R.id.fragment_mensa_detail));

                loadRatings();
            }
            else
            {
                String toastText = "";
                // default sits before case -1 with no break, so every unlisted status, such as
                // 400, shows the unknown-error message.
                switch (rc)
                {
                    case -2:
                        toastText = getString(R.string.error_keine_verbindung_senden);
                        break;
                    case 0:
                        toastText = getString(R.string.error_abgebrochen);
                        break;
                    default:
                        // Macht nix, weil "unbekannter Fehler"
                    case -1:
                        toastText = getString(R.string.error_unbekannter_fehler);
                        break;
                    case 404:
                        toastText = getString(R.string.error_existiert_nicht_mensa);
                        break;
                    case 403:
                        toastText = getString(R.string.error_noch_nicht_mensa);
                        break;
                    case 500:
                        toastText = getString(R.string.error_serverfehler);
                        break;
                    case 422:
                        toastText = getString(R.string.error_abgelehnt);
                        break;
                    case 423:
                        toastText = getString(R.string.error_blockiert);
                        break;
                    case 401:
                        toastText = getString(R.string.error_berechtigung);
                        break;
                }

                Toast.makeText(getApplicationContext(),
                        toastText,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }

        /**
         * Registered as the dialog's cancel listener in onPreExecute, so cancelling the dialog,
         * for example with the back button, sets the cancelled flag.
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            cancel();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Progress is shown as indeterminate with no number text, and the dialog is cancelable
            // so onCancel can fire.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setOnCancelListener(this);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.setMessage(getString(R.string.bewertung_wird_gesendet));
            progressDialog.show();

            // Benutzer-ID vorbereiten...
            final SharedPreferences prefs = MensaDetailActivity.this.getPreferences(MODE_PRIVATE);
            // getPreferences is this activity's own preferences file; a missing or empty "uid" is
            // replaced by a random UUID and stored with apply, so later sends reuse the same id.
            userId = prefs.getString("uid", "");
            if (userId.length() == 0)
            {
                userId = UUID.randomUUID().toString();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("uid", userId);
                edit.apply();
            }

            // ratingStore is fetched on the UI thread and used by doInBackground to save the
            // rating, and cancelled starts false for this run.
            ratingStore = RatingDatabase.getInstance(MensaDetailActivity.this);
            cancelled = false;
        }
    }

    /**
     * Downloads the dish's ratings into a cache file and then calls the store's load method. It
     * returns the HTTP status, -2 on a connection failure or -1 on any other exception; only a 2xx
     * status writes the file and triggers the load.
     */
    class LoadRatingTask
        extends AsyncTask<Void, Void, Integer>
    {
        private final String        baseUrl;
        private final File          cacheDir;
        private final File          cacheFile;

        /**
         * Each dish gets its own file in the mensabewertungen cache folder, so meal 42 uses
         * mensabewertungen/42.json.
         */
        LoadRatingTask()
        {
            baseUrl  = "https://backend.example/app-backend/mensaplan/bewertungen/";
            cacheDir = new File(MensaDetailActivity.this.getCacheDir(), "mensabewertungen");
            cacheFile = new File(cacheDir, mealId + ".json");
        }

        @Override
        protected Integer doInBackground(Void... voids)
        {
            try
            {
                // Vom Server herunterladen.

                final URL url = new URL(baseUrl + mealId);
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Caches are allowed here, unlike in SendRatingTask, and the request only reads.
                connection.setUseCaches(true);
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.connect();

                final int rc = connection.getResponseCode();

                // The body is fetched through url.openStream(), which opens its own connection to
                // the same URL, and overwrites any earlier cache file for this dish.
                if (rc >= 200 && rc < 300)
                {
                    final InputStream             input =
                            new BufferedInputStream(url.openStream());
                    final OutputStream            output =
                            new FileOutputStream(cacheFile);

                    final byte[]                  buffer = new byte[1024];
                    int                           readLength;

                    // read returns -1 at the end of the stream, and only readLength bytes of each
                    // chunk, including a short last one, are written.
                    while ((readLength = input.read(buffer)) != -1)
                    {
                        output.write(buffer, 0, readLength);
                    }

                    output.flush();
                    output.close();
                    input.close();
                }
                // A non-2xx status leaves the cache file untouched and is returned for
                // onPostExecute to report.
                connection.disconnect();
                return rc;
            }
            catch (ConnectException e)
            {
                Log.d("LoadRatingAsync", "Verbindungsfehler", e);
                return -2;
            }
            catch (Exception e)
            {
                Log.d("LoadRatingAsync", "Exception", e);
                return -1;
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shows the progress bar and makes sure the cache folder exists before the worker
            // writes into it. The error is logged only if mkdir fails and the folder is still not
            // a directory, which allows for it having been created in between.
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            if (!cacheDir.exists() && !cacheDir.mkdir() && !cacheDir.isDirectory())
                Log.e("MensaBewertungen", "Cache-Verzeichnis konnte nicht angelegt werden!");
        }

        @Override
        protected void onPostExecute(Integer responseCode)
        {
            if (responseCode >= 200 && responseCode < 300)
            {
                // Frische Daten eingelesen.
                ratingRepository.load();
            }
            else
            {
                String toastText = "";
                // Only -2, -1 and 500 have their own messages; default precedes case -1, so a
                // status such as 404 also shows the unknown-error text, in a short toast.
                switch (responseCode)
                {
                    case -2:
                        toastText = getString(R.string.error_keine_verbindung_bewertungen);
                        break;
                    default:
                    case -1:
                        toastText = getString(R.string.error_unbekannter_fehler);
                        break;
                    case 500:
                        toastText = getString(R.string.error_serverfehler);
                        break;
                }

                Toast.makeText(
                    getApplicationContext(),
                    toastText,
                    Toast.LENGTH_SHORT
                ).show();
            }

            // The progress bar is hidden after success and failure alike.
            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates a new LoadRatingTask on every call, since an AsyncTask instance can run only once.
     */
    private void loadRatings()
    {
        (new LoadRatingTask()).execute();
    }

    /**
     * Runs on every start, including the first one after onCreate and each return to the activity,
     * so the ratings are fetched again whenever the screen becomes visible.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        loadRatings();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Trims the rating cache through the store's static trimCache, and LoadRatingTask writes
        // it again on the next start.
        MensaRatingStore.trimCache(this);
    }
}
