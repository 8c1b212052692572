/*
 * Keeps one shared, lazily built list of phone models known to need special BLE handling, and
 * picks a connection strategy from it. The list is filled once in the private constructor, so its
 * order is fixed. A lookup walks that order and keeps only entries whose situation matches the
 * request. It asks a StrategyProvider about each one until one yields a strategy.
 */
package com.fo.ion.ble_library.drivers.ble.phone_strategy.strategy_manager;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.Situation;
import com.fitbit.bluetooth.fbgatt.StrategyProvider;
import com.fitbit.bluetooth.fbgatt.strategies.Strategy;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue.Honor8A_JAT_L41EEA;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue.Honor9X_STK_LX1;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue.HuaweiP30Lite;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue.HuaweiPhone;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue.OrangeDive30;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue.TroublePhoneModel;

import java.util.ArrayList;

/**
 * The list of phones that have issues on different BLE stack
 */
public class PhoneWithIssueManager<T extends TroublePhoneModel> {


    private static PhoneWithIssueManager ourInstance;

    private final ArrayList<T> strategyPhonesList = new ArrayList<>();

    /**
     * Synchronized so that two threads calling at once cannot build two instances. The first call
     * also fills the phone list.
     */
    public synchronized static PhoneWithIssueManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new PhoneWithIssueManager();
        }
        return ourInstance;
    }

    private PhoneWithIssueManager() {
        initDefinedPhones();
    }

    private void initDefinedPhones() {

        // Each model is a singleton of its own and is cast unchecked to T. The order of these adds
        // is the order in which lookups try them.
        strategyPhonesList.add((T)HuaweiPhone.getInstance());
        strategyPhonesList.add((T)Honor9X_STK_LX1.getInstance());
        strategyPhonesList.add((T)Honor8A_JAT_L41EEA.getInstance());
        strategyPhonesList.add((T)HuaweiP30Lite.getInstance());
        strategyPhonesList.add((T)OrangeDive30.getInstance());
    }

    /**
     * Returns the first non-null strategy from a matching entry. It returns null when no entry's
     * situation equals the given one, or when every matching provider returns null. The situation
     * must be non-null, since equals is called on it.
     */
    public Strategy getStrategyForPhoneAndSituation(Situation situation, GattConnection gattConnection) {

        Strategy returnedStrategy = null;

        for (T phoneWithStrategy : strategyPhonesList) {

            if(!situation.equals(phoneWithStrategy.getSituation()))
                continue;

            StrategyProvider strategyProvider = new StrategyProvider();

            returnedStrategy = strategyProvider.getStrategyForPhoneAndGattConnection(
                    phoneWithStrategy.getAndroidDevice(),
                    gattConnection,
                    phoneWithStrategy.getSituation());

            // Stopping at the first hit gives earlier list entries priority over later ones.
            if(returnedStrategy != null)
                break;
        }

        return returnedStrategy;
    }
}
