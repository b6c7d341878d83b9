/*
 * Robolectric tests for the chat screen and its static helpers. storeConversation writes two
 * fichas that share the conversation conv1, a third contact with no shared conversation, and three
 * messages sent through Chat.mandarMensajes. The first test opens Chat as the device user, picks
 * the conversation, and checks the row colours, the message order and alignment, sending, and what
 * happens when the conversation is switched. The second test checks timeAgo and the merge done by
 * orderMensajes.
 */
package com.eltebex.mayores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {
    private static final String YO = "yo@example.com", ELLA = "ella@example.com";

    private void storeConversation(long now) {
        Ficha yo = storeFicha(YO, "Antonio", 70, 0, Arrays.asList(60, 80));
        Ficha ella = storeFicha(ELLA, "Begona", 65, 1, Arrays.asList(60, 80));
        Ficha otra = storeFicha("otra@example.com", "Pilar", 66, 1, Arrays.asList(60, 80));
        // Antonio has two conversations, one with Begona and one with Pilar; Pilar's ficha records
        // none.
        yo.conversacionID = new ArrayList<>(Arrays.asList("conv1", "conv2"));
        yo.fichaContactada = new ArrayList<>(Arrays.asList("Begona", "Pilar"));
        ella.conversacionID = new ArrayList<>(Arrays.asList("conv1"));
        ella.fichaContactada = new ArrayList<>(Arrays.asList("Antonio"));
        db.collection("Fichas").document(YO).set(yo);
        db.collection("Fichas").document(ELLA).set(ella);
        // The last argument is the sender's email, and the checks below expect each sender's
        // messages under a subcollection of conv1 named by that email.
        Chat.mandarMensajes(null, "conv1", new Mensaje(YO, "Antonio", "Begona", 0, 0, now - 3 * 3600_000L, "Hola", false), YO);
        Chat.mandarMensajes(null, "conv1", new Mensaje(ELLA, "Begona", "Antonio", 0, 0, now - 2 * 3600_000L, "Buenas", false), ELLA);
        Chat.mandarMensajes(null, "conv1", new Mensaje(YO, "Antonio", "Begona", 0, 0, now - 60_000L, "Que tal", false), YO);
    }

    private static List<String> messages(Chat chat) {
        List<String> texts = new ArrayList<>();
        // The loop starts at index 1, which skips the first child, and reads the text from the
        // first child of each message row.
        for (int i = 1; i < chat.llMensajes.getChildCount(); i++) {
            texts.add(((TextView) ((LinearLayout) chat.llMensajes.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return texts;
    }

    @Test
    public void conversationShowsBothSidesInOrderAndSends() {
        // idConversacion is static, so it is cleared before the test to avoid keeping a
        // conversation from an earlier test.
        Chat.idConversacion = null;
        storeConversation(System.currentTimeMillis());
        Chat chat = open(Chat.class, YO);
        LinearLayout rows = (LinearLayout) chat.llBloqueConversaciones.getChildAt(2);
        TextView begona = (TextView) rows.getChildAt(0);
        assertEquals("Begona", begona.getText().toString());
        // Conversation rows alternate between the even and the odd background colour.
        assertEquals(chat.getColor(R.color.colorConversacionFondoPar), ((ColorDrawable) begona.getBackground()).getColor());
        assertEquals(chat.getColor(R.color.colorConversacionFondoImpar), ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
        // The send bar stays hidden until a conversation is picked.
        assertEquals(View.GONE, chat.llMandarMensajes.getVisibility());

        begona.performClick();
        idle();
        assertEquals(View.VISIBLE, chat.llMandarMensajes.getVisibility());
        assertEquals(Arrays.asList("Hola", "Buenas", "Que tal"), messages(chat));
        LinearLayout first = (LinearLayout) chat.llMensajes.getChildAt(1);
        // Antonio's first message is expected on the start side and Begona's reply on the end
        // side.
        assertEquals(Gravity.START, ((LinearLayout.LayoutParams) first.getLayoutParams()).gravity);
        assertEquals(Gravity.END, ((LinearLayout.LayoutParams) chat.llMensajes.getChildAt(2).getLayoutParams()).gravity);
        assertTrue(((TextView) first.getChildAt(1)).getText().toString().startsWith("Hace 3 h"));

        // A message of blanks is refused with an error, and no row is added.
        chat.etMensaje.setText("   ");
        chat.btnEnviar.performClick();
        idle();
        assertEquals(chat.getString(R.string.etEnviar), chat.etMensaje.getError().toString());
        assertEquals(3, messages(chat).size());

        chat.etMensaje.setText("Hasta luego");
        assertEquals(View.VISIBLE, chat.btnReset.getVisibility());
        chat.btnEnviar.performClick();
        idle();
        assertEquals(Arrays.asList("Hola", "Buenas", "Que tal", "Hasta luego"), messages(chat));
        // Antonio's subcollection holds Hola, Que tal and Hasta luego, which makes 3; Begona's
        // message is stored apart.
        assertEquals(3, db.collection("Conversaciones").document("conv1").collection(YO).get().getResult().toObjects(Mensaje.class).size());
        assertEquals("", chat.etMensaje.getText().toString());
        assertEquals(View.GONE, chat.btnReset.getVisibility());

        chat.etMensaje.setText("borrador");
        chat.btnReset.performClick();
        assertEquals("", chat.etMensaje.getText().toString());

        // Once Pilar's conversation is picked, a new message in conv1 is not shown, and the list
        // stays empty.
        rows.getChildAt(1).performClick();
        idle();
        Chat.mandarMensajes(null, "conv1", new Mensaje(YO, "Antonio", "Begona", 0, 0, System.currentTimeMillis(), "Sigues ahi", false), YO);
        idle();
        assertEquals(0, chat.llMensajes.getChildCount());
    }

    @Test
    public void timeAgoAndMessageOrder() {
        long now = System.currentTimeMillis();
        // Five minutes ago gives two parts; two hours five minutes gives three, starting with 2
        // and 5.
        assertEquals(2, Chat.timeAgo(now - 5 * 60_000L).length);
        long[] hours = Chat.timeAgo(now - (2 * 3600 + 5 * 60) * 1000L);
        assertEquals(3, hours.length);
        assertEquals(2, hours[0]);
        assertEquals(5, hours[1]);
        long[] days = Chat.timeAgo(now - (3 * 86400 + 3600) * 1000L);
        // Three days and one hour give 3, 1 and 0.
        assertEquals(Arrays.asList(3L, 1L, 0L), Arrays.asList(days[0], days[1], days[2]));

        Mensaje local = new Mensaje(YO, "Antonio", "Begona", 0, 0, 1000, "mio", false);
        Mensaje remoto = new Mensaje(ELLA, "Begona", "Antonio", 0, 0, 1000, "suyo", false);
        Mensaje antes = new Mensaje(ELLA, "Begona", "Antonio", 0, 0, 10, "antes", false);
        // Messages are keyed by time, so 10 comes before 1000; when two messages share a time, the
        // remote one is kept.
        TreeMap<Long, Mensaje> merged = new Chat().orderMensajes(Arrays.asList(local), Arrays.asList(remoto, antes));
        assertEquals(Arrays.asList(10L, 1000L), new ArrayList<>(merged.keySet()));
        assertSame(remoto, merged.get(1000L));
    }
}
