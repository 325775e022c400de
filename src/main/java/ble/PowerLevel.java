/*
 * Four power levels carrying integer levels from 3 (high) down to 0 (ultra low). getLevel returns
 * the integer, and toString maps it to a readable name, falling back to an unknown label for any
 * other value.
 */
package ble;

public enum PowerLevel {

	BleLibPowerLevelHigh(3),

	BleLibPowerLevelMedium(2),

	BleLibPowerLevelLow(1),

	BleLibPowerLevelUltraLow(0);

	private int level;
	
	private PowerLevel(int level) {
		this.level = level;
	}
	
	public int getLevel() {
		return level;
	}
	
	@Override
	public String toString() {
		String name = "Unknown Power Level";
		switch(this.level)
		{
		case 3:
			name = "BLE Lib Power Level High"; break;
		case 2:
			name = "BLE Lib Power Level Medium"; break;
		case 1:
			name = "BLE lib Power Level Low"; break;
		case 0:
			name = "BLE lib Power Level Ultra Low"; break;
		}
		return name;
	 }
}
