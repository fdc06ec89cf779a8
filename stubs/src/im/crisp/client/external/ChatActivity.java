// Stand-in for the Crisp chat SDK's chat screen (the SDK and Crisp's servers can't be had here):
// an empty activity that the client's intents open.
package im.crisp.client.external;

import android.app.Activity;

public class ChatActivity extends Activity {
}
