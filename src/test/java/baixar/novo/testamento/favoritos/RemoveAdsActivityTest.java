/*
 * Opens remove-ads from the favourites menu after a fresh install and checks the message shown for
 * each purchase answer. The answer comes from BillingStandIn.purchase, which returns a static flag
 * shared by all tests, so the flag is reset after each one.
 */
package baixar.novo.testamento.favoritos;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import baixar.novo.testamento.R;
import baixar.novo.testamento.TestSupport;
import billing.BillingStandIn;

/** Job 20: remove ads asks the billing service to buy and says which answer came. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {

    @After
    public void unpaid() {
        BillingStandIn.setPaidForTest(false);
    }

    private static RemoveAdsActivity removeAds() throws Exception {
        TestSupport.freshInstall();
        FavoritesActivity favourites = TestSupport.open(TestSupport.startApp(), R.id.menu_fav, FavoritesActivity.class);
        return TestSupport.open(favourites, R.id.menu_ads, RemoveAdsActivity.class);
    }

    @Test
    public void theStoreAnswersUnpaid() throws Exception {
        RemoveAdsActivity screen = removeAds();
        assertTrue(TestSupport.shownText(screen).contains(screen.getString(R.string.compra_nao_paga)));
    }

    @Test
    public void aPaidAnswerSaysTheAdsAreRemoved() throws Exception {
        // The flag is set before the screen opens, so its purchase call reads true.
        BillingStandIn.setPaidForTest(true);
        RemoveAdsActivity screen = removeAds();
        assertTrue(TestSupport.shownText(screen).contains(screen.getString(R.string.compra_paga)));
    }
}
