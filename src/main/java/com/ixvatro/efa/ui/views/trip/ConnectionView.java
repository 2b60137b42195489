/*
 * Shows one origin-to-destination connection. init inflates a layout and looks up optional child
 * views by resource name; setConnection stores a Connection and refreshView fills whichever
 * children exist. A FavoriteConnection with a non-empty label shows that label and full station
 * names instead of the name/place pairs, plus a star whose bitmap follows the pinned flag. Touches
 * on the star's side of a favorite are consumed, and on ACTION_DOWN they are reported to the
 * ToggleFavoriteListener. Via rows are rebuilt on each refresh only when the app config enables
 * vias.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;

import java.util.List;

public class ConnectionView extends FrameLayout {

    private TextView label;

    private TextView originName;
    private TextView originPlace;
    private ImageView originIcon;

    private TextView destinationName;
    private TextView destinationPlace;
    private ImageView destinationIcon;

    private ImageView star;

    private LinearLayout viaGroup;

    /**
     * Stays null until setConnection; while null, refreshView renders nothing and onTouchEvent
     * falls through to FrameLayout.
     */
    private Connection connection = null;
    private ToggleFavoriteListener toggleFavoriteListener = null;
    /**
     * Both star bitmaps are loaded once in init; the filled one's width also sets the width of the
     * touch zone in onTouchEvent.
     */
    private Bitmap filledFavoriteImage;
    private Bitmap emptyFavoriteImage;

    public ConnectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.connection_view);
    }

    public ConnectionView(Context context) {
        super(context);
        init(R.layout.connection_view);
    }

    /**
     * Lets callers supply another layout; because children are found by name, that layout may
     * leave out any of the ids.
     */
    public ConnectionView(Context context, int layoutID) {
        super(context);
        init(layoutID);
    }

    public ConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.connection_view);
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Can be called again to swap layouts, since removeAllViews drops the old content first; the
     * current connection is not redrawn until setConnection is called.
     */
    public void init(int layoutID) {
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID,null);
        this.addView(v);

        // getIdentifier returns 0 for an unknown name, so a missing id leaves the field null and
        // refreshView skips that child.
        int resID = getResources().getIdentifier("label","id", this.getContext().getPackageName());
        if (resID>0) {
            label = (TextView) this.findViewById(resID);
        }

        resID = getResources().getIdentifier("origin_name","id", this.getContext().getPackageName());
        if (resID>0) {
            originName = (TextView) this.findViewById(resID);
        }
        resID = getResources().getIdentifier("origin_place","id", this.getContext().getPackageName());
        if (resID>0) {
            originPlace = (TextView) this.findViewById(resID);
        }
        resID = getResources().getIdentifier("origin_type_icon","id", this.getContext().getPackageName());
        if (resID>0) {
            originIcon = (ImageView) this.findViewById(resID);
        }

        resID = getResources().getIdentifier("destination_name","id", this.getContext().getPackageName());
        if (resID>0) {
            destinationName = (TextView) this.findViewById(resID);
        }
        resID = getResources().getIdentifier("destination_place","id", this.getContext().getPackageName());
        if (resID>0) {
            destinationPlace = (TextView) this.findViewById(resID);
        }
        resID = getResources().getIdentifier("destination_type_icon","id", this.getContext().getPackageName());
        if (resID>0) {
            destinationIcon = (ImageView) this.findViewById(resID);
        }

        resID = getResources().getIdentifier("connection_star","id", this.getContext().getPackageName());
        if (resID>0) {
            star = (ImageView) this.findViewById(resID);
        }

        // With the config flag off, viaGroup stays null and refreshView never builds via rows.
        if (AppConfig.getInstance().Routing_Show_Vias_In_History) {
            resID = getResources().getIdentifier("via_group", "id", this.getContext().getPackageName());
            if (resID > 0) {
                viaGroup = (LinearLayout) this.findViewById(resID);
            }
        }

        emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
        filledFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_on");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (connection instanceof FavoriteConnection) {
            FavoriteConnection fav = (FavoriteConnection) connection;
            // Star hit zone: in RTL it is the left strip as wide as the bitmap; otherwise it is
            // the right strip as wide as the bitmap plus 30 px. For example, a 600 px view with a
            // 48 px bitmap gives x > 522.
            if ((AppConfig.getInstance().Layout_RTL && event.getX() < filledFavoriteImage.getWidth())
                    || !(AppConfig.getInstance().Layout_RTL) && event.getX() > this.getWidth()-filledFavoriteImage.getWidth()-30) {

                // The "if" above determines the region where the toggle image is located.

                if (event.getAction()!=MotionEvent.ACTION_DOWN) {
                    // Moves and ups inside the zone are still consumed, so the base click handling
                    // never sees a gesture that began on the star.
                    return true;
                }
                if (toggleFavoriteListener!=null) {
                    // Passes the pinned flag as read before any change; this view does not alter
                    // the favorite itself, it only requests a redraw.
                    toggleFavoriteListener.onStateToggled(this, fav.isPinned());
                    this.postInvalidate();
                    return true;
                }

            }
        }
        // Non-favorites, touches outside the zone and a missing listener all reach the default
        // FrameLayout handling.
        return super.onTouchEvent(event);
    }

    private void refreshView() {
        if (connection!=null) {
            // An empty label counts as not renamed, so such favorites use the plain name/place
            // layout.
            boolean isRenamedFavorite = connection instanceof FavoriteConnection && ((FavoriteConnection) connection).getLabel().length()!=0;

            if (label!=null) {
                if (isRenamedFavorite) {
                    label.setVisibility(View.VISIBLE);
                    label.setText(((FavoriteConnection) connection).getLabel());
                } else {
                    label.setVisibility(View.GONE);
                }
            }

            if (originName !=null) {
                if (isRenamedFavorite) {
                    originName.setVisibility(View.GONE);
                } else {
                    originName.setVisibility(View.VISIBLE);
                    // A current-position origin shows localized text instead of its stored name.
                    if (connection.getOrigin().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
                        originName.setText(I18n.get("CurrentLocation"));
                    } else {
                        originName.setText(connection.getOrigin().getName());
                    }
                }
            }
            if (originPlace!=null) {
                if (isRenamedFavorite) {
                    originPlace.setVisibility(View.VISIBLE);
                    originPlace.setText(connection.getOrigin().getFullName());
                } else {
                    // The place line appears only when it is non-empty and differs from the name;
                    // if the name and the place are equal, the line is hidden to avoid showing the
                    // same text twice.
                    if (connection.getOrigin().getPlaceName() != null && connection.getOrigin().getPlaceName().length() != 0 && !connection.getOrigin().getPlaceName().equals(connection.getOrigin().getName())) {
                        originPlace.setVisibility(View.VISIBLE);
                        originPlace.setText(connection.getOrigin().getPlaceName());
                    } else {
                        originPlace.setVisibility(View.GONE);
                    }
                }
            }
            if (originIcon!=null) {
                // The icon is the bitmap whose resource name equals the ODV type string.
                Bitmap image = ImageHelper.getBitmap(this.getContext(),connection.getOrigin().getType());
                originIcon.setImageBitmap(image);
            }

            if (destinationName !=null) {
                if (isRenamedFavorite) {
                    destinationName.setVisibility(View.GONE);
                } else {
                    destinationName.setVisibility(View.VISIBLE);
                    if (connection.getDestination().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
                        destinationName.setText(I18n.get("CurrentLocation"));
                    } else {
                        destinationName.setText(connection.getDestination().getName());
                    }
                }
            }
            if (destinationPlace!=null) {
                if (isRenamedFavorite) {
                    destinationPlace.setVisibility(View.VISIBLE);
                    destinationPlace.setText(connection.getDestination().getFullName());
                } else {
                    if (connection.getDestination().getPlaceName() != null && connection.getDestination().getPlaceName().length() != 0 && !connection.getDestination().getPlaceName().equals(connection.getDestination().getName())) {
                        destinationPlace.setVisibility(View.VISIBLE);
                        destinationPlace.setText(connection.getDestination().getPlaceName());
                    } else {
                        destinationPlace.setVisibility(View.GONE);
                    }
                }
            }
            if (destinationIcon!=null) {
                Bitmap image = ImageHelper.getBitmap(this.getContext(),connection.getDestination().getType());
                destinationIcon.setImageBitmap(image);
            }

            if (star!=null) {
                if (connection instanceof FavoriteConnection) {
                    star.setVisibility(View.VISIBLE);
                    FavoriteConnection fav = (FavoriteConnection)connection;
                    if (fav.isPinned()) {
                        star.setImageBitmap(filledFavoriteImage);
                    } else {
                        star.setImageBitmap(emptyFavoriteImage);
                    }
                } else {
                    star.setVisibility(View.GONE);
                }
            }

            // Clearing first keeps repeated setConnection calls from appending duplicate rows.
            if (viaGroup!=null) {
                // Remove all views and re-create them with the vias.
                viaGroup.removeAllViews();
                List<Odv> viaList = connection.getVias();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v;
                if (viaList!=null && viaList.size()>0) {
                    for (Odv via: viaList) {
                        // Add the view
                        v = inflater.inflate(R.layout.history_activity_list_item, null);
                        TextView tvName = (TextView) v.findViewById(R.id.via_name);
                        tvName.setText(via.getName());
                        TextView tvPlace = (TextView) v.findViewById(R.id.via_place);
                        tvPlace.setText(via.getPlaceName());
                        // viaViewCount belongs to the instance and is never reset, so ids keep
                        // rising across refreshes: two vias get ids 0 and 1, and rebinding two
                        // more gives 2 and 3.
                        v.setId(viaViewCount);
                        viaViewCount++;
                        viaGroup.addView(v);
                    }
                }
            }
        }
    }

    /**
     * Replaces the shown connection and redraws at once; this is the only path to refreshView.
     */
    public void setConnection(Connection conn) {
        this.connection = conn;
        refreshView();
    }

    /**
     * A null listener is allowed; star touches then fall through to the default handling.
     */
    public void setToggleFavoriteListener(ToggleFavoriteListener toggleFavoriteListener) {
        this.toggleFavoriteListener = toggleFavoriteListener;
    }

    int viaViewCount = 0;

    /**
     * onStateToggled receives the view and the favorite's pinned flag as it was when touched.
     */
    public interface ToggleFavoriteListener
    {
        public void onStateToggled(ConnectionView view, boolean newState);
        public void onLongPressed(ConnectionView view);
    }

}
