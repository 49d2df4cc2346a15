package emailapp;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the email client's jobs rest on, in order on a run of the client of their own (steps:
 * EmailJobs), against the mail-server stand-in on loopback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailRulesTest extends EmailPhone {
    /**
     * By name these run in the order a, an, at. All three share one run of the client.
     */
    @Test
    public void aRefusedSignInAsksAgain() throws Throwable {
        step();
    }

    @Test
    public void anImapAccountSignsInWithTheFullAddress() throws Throwable {
        step();
    }

    @Test
    public void atMostTenAccounts() throws Throwable {
        step();
    }
}
