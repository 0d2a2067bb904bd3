// Stand-in for MuPDF's viewer activity. MuPDF is a PDF renderer and is not rebuilt here: this
// plain activity only shows which PDF it was given.
package tw.net.renneno.hongu.general.mupdf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("MuPDF stand-in: " + getIntent().getDataString());
        setContentView(text);
    }
}
