import com.ulcjava.license.base.runtimecheck.IRuntimeCheckHelper;
import com.valnevo.license.base.runtimecheck.DeveloperLicenseChecker;
import com.valnevo.license.base.runtimecheck.RuntimeCheck;
import com.valnevo.license.base.runtimecheck.RuntimeCheckException;

import java.io.File;

/**
 * How a licensed product checks its licence with the runtime check library (003_base): it hands in
 * its own IRuntimeCheckHelper and reads the licence file of its 'core' module from
 * HOME/.ulc-8.0/core-ulccore-0701.lic. Prints the licence or the refusal.
 */
public class RuntimeCheckExample {

    static class ProductHelper implements IRuntimeCheckHelper {
        public String getVersion() { return "7.1.3"; }
        public String getULCVersion() { return "8.0.1"; }
        public String getProductName() { return "ULC Core"; }
        public String getNormalizedProductName() { return "ulccore"; }
        public boolean supportsSubsidiary() { return false; }
    }

    public static void main(String[] args) {
        String home = args.length > 0 ? args[0] : System.getProperty("user.home");
        ProductHelper helper = new ProductHelper();
        System.out.println("Licence file: " + new File(home, ".ulc-8.0/core-ulccore-0701.lic"));
        try {
            RuntimeCheck runtimeCheck = RuntimeCheck.getInstance("core", helper, "ulc", home);
            DeveloperLicenseChecker checker = new DeveloperLicenseChecker(runtimeCheck);
            checker.initCheckLicense(helper);
            checker.checkLicense();
            System.out.println("Licensed: " + runtimeCheck.getLicenseNumber() + " of " + runtimeCheck.getUserInfo()
                    + (runtimeCheck.isEvaluation() ? " (evaluation)" : ""));
        } catch (RuntimeCheckException e) {
            System.out.println("Refused: " + e.getMessage());
        }
    }
}
