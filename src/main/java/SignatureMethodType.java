/*
 * Enumerates OAuth signature methods, each bound to its wire string, with fromValue mapping a
 * string back to its constant.
 */
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="OAuthSignatureMethodType")
@XmlEnum
public enum SignatureMethodType
{

  @XmlEnumValue("HMAC-SHA1")
  HMAC_SHA_1("HMAC-SHA1"), 

  @XmlEnumValue("RSA-SHA1")
  RSA_SHA_1("RSA-SHA1"), 
  PLAINTEXT("PLAINTEXT");

  private final String value;

  private SignatureMethodType(String v) { this.value = v; }

  public String value() {
    return this.value;
  }

  /**
   * Exact, case-sensitive match: "rsa-sha1" or null throws IllegalArgumentException instead of
   * returning null.
   */
  public static SignatureMethodType fromValue(String v) {
    for (SignatureMethodType c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
