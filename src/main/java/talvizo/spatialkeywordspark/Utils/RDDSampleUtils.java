/*
 * Computes how many records to sample so the count is a multiple of the squared partition count,
 * or 0 when there are fewer records than that square.
 */
package talvizo.spatialkeywordspark.Utils;

public class RDDSampleUtils {

	public static int getSampleNumber(int numGeoPartitions,float ratio, long totalNumberOfRecords) {

		long numWantedSamples = (long) (totalNumberOfRecords * ratio);

		System.out.println("smapleNumbers"+numWantedSamples);

		int squareOfnumPartitions = numGeoPartitions * numGeoPartitions;

		if (totalNumberOfRecords < squareOfnumPartitions) {
			return 0;
		}
		
		
		if (numWantedSamples > Integer.MAX_VALUE)
			numWantedSamples = Integer.MAX_VALUE;

		numWantedSamples = numWantedSamples > squareOfnumPartitions ? numWantedSamples : squareOfnumPartitions;

		// Rounds down to a multiple of the square: 3 partitions, 100 records and ratio 0.1 give 10
		// wanted, then 10 / 9 * 9 = 9.
		int numSamples = ((int) numWantedSamples) / squareOfnumPartitions * squareOfnumPartitions;
		
		return numSamples;

	}
}
