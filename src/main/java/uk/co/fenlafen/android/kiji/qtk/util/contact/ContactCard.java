package uk.co.fenlafen.android.kiji.qtk.util.contact;

/* Abstract superclass for all contact cards */
public abstract class ContactCard {
	protected String mCardString;
	
	/* List of possible card types */
	public static enum CardType {
		ME_CARD,
		V_CARD;
		
		/* Override toString to output the card type label */
		@Override
		public String toString() {
			String str;
			
			switch (this) {
				case ME_CARD:
					str = "MeCARD";
					break;
				case V_CARD:
					str = "vCard";
					break;
				default:
					str = "";
					break;
			}
			
			return str;
		}
	}
	
	/* 
	 * Creates a specific card based on the type parameter
	 */
	public static ContactCard cardFactory(final ContactCard.CardType type, final Contact c) {
		ContactCard card;
		
		/* Create card */
		switch (type) {
			case ME_CARD:
				card = new MeCard(c);
				break;
			case V_CARD:
				card = new VCard(c);
				break;
			default:
				card = null;
		}
		
		return card;
	}
	
	protected abstract void createCardString(Contact c);
	
	/* Constructor
	 * Builds the card string from the contact.
	 */
	public ContactCard(final Contact c) {
		// This abstract call runs before subclass field initializers, so createCardString must
		// work only from its parameter and set mCardString.
		this.createCardString(c);
	}
	
	/* Return card string */
	@Override
	public String toString() {
		return mCardString;
	}
}
