/*
 * A LoginProcessor subclass that adds nothing and passes every constructor argument unchanged to
 * its parent.
 */
package unnamed;

public class DataRequest extends LoginProcessor {
  public DataRequest(UserConfigStore requestContext, AppConfig settings, AppFieldHost fields, String productId, String user, String password, LoginCredentials accountListener) {
    super(requestContext, settings, fields, productId, user, password, accountListener);
  }
}
