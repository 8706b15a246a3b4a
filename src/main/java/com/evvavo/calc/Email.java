package com.evvavo.calc;

import android.content.Intent;
import android.net.Uri;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Email {
	
	private String[] entries;
	private String subject;
	private static String pathFile = "/sdcard/Table.csv";
	private DecimalFormat decimalFormat;
	
	public Email(){
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator(',');
		// The English symbols keep the output the same on any device locale. The pattern always
		// shows two decimals: 1234.5 gives "1,234.50", and 0.5 gives ".50".
		decimalFormat = new DecimalFormat("###,###.00", symbols);
	}
	
	/**
	 * This must be the first method after the Email declaration
	 * @param array: Its the Table entries String array
	 */
	public void setEntries(String[] array){
		entries = array;
	}
	
	/**set the email's subject*/
	public void setSubject(String subject){
		this.subject = subject;
	}
	
	/**
	 * 
	 * @param months: the number of months to finish to payback.
	 * @param amount: the original prestamo amount.
	 * @param interest: interest rate per period.
	 * @param monthly: the amount have to payback each month.
	 * @param time: the number of periods used for the displayed rate.
	 * @return Intent
	 */
	public Intent sendAmortizacionResultMail(int months, double amount, double interest, double monthly, int time){
		final String body = buildCsvFile(months, amount, interest, monthly, time);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pathFile));
        emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);//title
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);//body
        return emailIntent;
	}
	
	private String buildCsvFile(int months, double a, double i, double m, int t){
		double auxI, intSum = 0;
		final double originalA = a;
		String body;
		int time = t;
		// at least 12 periods are used for the displayed rate
		if(time < 12){
			// The displayed rate is time*100*i. For example, i=0.01 with time raised to 12 shows
			// "12.00%".
			time = 12;
		}
		// Cells 4 to 7 of entries label the body and cells 0 to 3 head the CSV, so entries needs
		// at least eight items before this runs.
		body = entries[4] + " " + "$" + decimalFormat.format(Math.round(a*100.0)/100.0) +"\t"+
					 			entries[5] + " " +  decimalFormat.format(Math.round((time*100*i)*100.0)/100.0) + "%" +"\n"+
					 			entries[6] + " " + "$" + decimalFormat.format(Math.round(m*100.0)/100.0) + "\t" + 
					 			entries[7] + " " + String.valueOf(months);
		CSVWriter writer;
		try{
			writer = new CSVWriter(new FileWriter(pathFile),',');
		} catch (IOException e) {e.printStackTrace(); throw new RuntimeException(e);}
		String[] entriesCSV = new String[4];//4 columns
		entriesCSV[0] = entries[0]; entriesCSV[1] = entries[1]; entriesCSV[2] = entries[2]; entriesCSV[3] = entries[3];
		writer.writeNext(entriesCSV);
		// When months is zero or less, only the header and a zero-interest total are written.
		for(int k = 1; k <= months; k++){
			String[] arrEntries = new String[4];//4 columns
			auxI = a*i;
			intSum = intSum + auxI;
			// The balance drops by the payment minus that period's interest. With a=1000, i=0.01
			// and m=100, interest is 10 and the balance becomes 910.
			a = a-(m-auxI);
			arrEntries[0] = String.valueOf(k);
			arrEntries[1] = "$" + decimalFormat.format(Math.round(auxI*100.0)/100.0);//Intereses
			arrEntries[2] = "$" + decimalFormat.format(Math.round((m-auxI)*100.0)/100.0);//Abonos
			arrEntries[3] = "$" + decimalFormat.format(Math.round(a*100.0)/100.0);//Saldo
			writer.writeNext(arrEntries);
		}
		String total = "Total:";
		String sTotal = "$" + decimalFormat.format(Math.round(intSum*100.0)/100.0);//Sum Intereses column
		final String aS = "$" + decimalFormat.format(Math.round(originalA*100.0)/100.0);//original amount as String
		// The totals row puts the original amount under the principal column.
		String[] arrTotal = new String[3];//3 columns
		arrTotal[0] = total;
		arrTotal[1] = sTotal;
		arrTotal[2] = aS;
		writer.writeNext(arrTotal);
		try {
			writer.close();
		} catch (IOException e) {e.printStackTrace(); throw new RuntimeException(e);}
		return body;
	}
	
}
