/*
 * Fragment offering four fixed payment packages and a free-amount field, each leading to the
 * FinancePayment activity. Every path starts that activity with a "Price" string extra. Tapping a
 * package layout sends that package's fixed figure. The pay button first parses the typed text and
 * forwards it only when it reads as an integer of at least 1000; otherwise it shows a long toast
 * and stays on this screen. No network call happens here, since FinancePayment builds and loads
 * the payment page.
 */
package ir.draralia.magic.ghab.components.userpanel.finance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;

public class AddFinance extends Fragment {
    private LinearLayout package1;
    private LinearLayout package2;
    private LinearLayout package3;
    private LinearLayout package4;

    private EditText monypay;
    private Button pay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_finance, container, false);

        package1 = (LinearLayout) v.findViewById(R.id.package1);
        package2 = (LinearLayout) v.findViewById(R.id.package2);
        package3 = (LinearLayout) v.findViewById(R.id.package3);
        package4 = (LinearLayout) v.findViewById(R.id.package4);

        monypay = (EditText) v.findViewById(R.id.monypay);
        pay = (Button) v.findViewById(R.id.pay);

        // The four package listeners differ only in the Price string they send, so adding a
        // package means another layout id, field and listener of this same shape.
        package1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FinancePayment.class);
                intent.putExtra("Price", "90000");
                startActivity(intent);
            }
        });
        package2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FinancePayment.class);
                intent.putExtra("Price", "68000");
                startActivity(intent);
            }
        });
        package3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FinancePayment.class);
                intent.putExtra("Price", "45000");
                startActivity(intent);
            }
        });
        package4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FinancePayment.class);
                intent.putExtra("Price", "22000");
                startActivity(intent);
            }
        });
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int monypaynumber;
                try {
                    // Integer.valueOf rejects spaces, decimals and values above Integer.MAX_VALUE
                    // with NumberFormatException, so " 5000", "5000.5" and "3000000000" all fall
                    // to 0 and end at the toast.
                    monypaynumber = Integer.valueOf(monypay.getText().toString()).intValue();
                } catch (NumberFormatException e) {
                    // Empty or non-numeric input counts as an invalid amount
                    monypaynumber = 0;
                }
                // Threshold check: "999" parses to 999 and shows the toast, while "1000" passes.
                // Any negative amount fails.
                if (monypaynumber >= 1000){
                    Intent intent = new Intent(v.getContext(), FinancePayment.class);
                    // The raw text is forwarded, not the parsed number, so "01500" passes the
                    // check as 1500 but reaches FinancePayment as "01500".
                    intent.putExtra("Price", monypay.getText().toString());
                    startActivity(intent);
                }else{
                    Toast.makeText(v.getContext(), " لطفا مبلغ پرداختی رو بررسی نمایید. ", Toast.LENGTH_LONG).show();
                }
            }
        });


        return v;
    }
}
