// Stand-in for the Bigo ads SDK (not served here): the privacy laws a consent flag is given for.
package sg.bigo.ads;

public enum ConsentOptions { GDPR, CCPA, LGPD, COPPA }
