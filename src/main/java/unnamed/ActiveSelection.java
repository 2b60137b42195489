package unnamed;

/**
 * Hält den aktiven Tarif und die aktive Produktversion.
 */
public class ActiveSelection {
    
   /**
    * Aktiver Tarif (kvpId).
    */
   public static int  activeKvp   = 0;
   
   /**
    * Aktuelle Produktversion im aktiven Tarif.
    */
   public static int    activePv    = 0;
    
}
