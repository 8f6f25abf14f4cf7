package baixar.novo.testamento.favoritos;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import baixar.novo.testamento.R;
import billing.BillingStandIn;

/**
 * Asks the billing service to buy the remove-ads product (R.string.sstxymDco) and says which
 * answer came.
 */
public class RemoveAdsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView answer = new TextView(this);
        answer.setPadding(48, 48, 48, 48);
        boolean paid = BillingStandIn.purchase(getString(R.string.sstxymDco));
        answer.setText(paid ? R.string.compra_paga : R.string.compra_nao_paga);
        setContentView(answer);
    }
}
