// Stand-in for androidx.media3's PlayerView (not served here): a view that holds its player.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private Player player;
    private boolean useController = true;

    public PlayerView(Context context) { super(context); }

    public void setUseController(boolean useController) { this.useController = useController; }

    public void setPlayer(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
