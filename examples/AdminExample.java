import com.valnevo.license.admin.AdminDataService;
import com.valnevo.license.admin.LicenseHandlingView;
import com.valnevo.license.base.data.Client;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.Product;

/**
 * Where an admin tool starts from: the admin library (001_admin) on the database of the settings.
 * Creates the client of the given email when there is none, then prints the clients, the product
 * families, the main products and the newest licences of that client.
 */
public class AdminExample {

    public static void main(String[] args) throws Exception {
        String email = args.length > 0 ? args[0] : "jane.doe@example.com";
        if (DataService.loadClient(email) == null) {
            AdminDataService.createNewClient(email, "Doe", "Jane", null, "Example Ltd", null, null, null, null, null);
        }
        System.out.println("Clients:");
        for (Client client : AdminDataService.loadAllClients()) {
            System.out.println("  " + client.getId() + " " + client.getEmail() + " (" + client.getCompany() + ")");
        }
        System.out.println("Product families: " + AdminDataService.getFamilyProductsTypeNamesMap());
        System.out.println("Main products:");
        for (Product product : AdminDataService.getAllMainProducts()) {
            System.out.println("  " + product.getName() + " " + product.getVersion() + (product.isOrdable() ? " (orderable)" : ""));
        }
        System.out.println("Newest licences of " + email + ":");
        for (LicenseHandlingView view : AdminDataService.getProductLicenseHandlingView(2, null, true, null, -1, email, null, null, null, null)) {
            System.out.println("  " + view.getExtendedLicenseNumber() + " " + view.getProductName() + " " + view.getVersion()
                    + (view.hasSupport() ? ", support " + view.getExtendedSupportLicenseNumber() + " until " + view.getSupportLicenseExpirationDate() : ""));
        }
        System.exit(0);
    }
}
