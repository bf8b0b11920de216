/*
 * Stand-in for the remote PDF report server that ui/fragments/ReportsPDF ("18|" requests) and
 * ui/fragments/DosageRecommendation ("19|" requests) reach at R.string.cfg_cloud_pdf_ip /
 * cfg_cloud_pdf_port. The real server is not available; this one renders the PDF with OpenPDF.
 *
 * Request: one line, "<type>|" then '|'-joined Base64 fields (UTF-8 text), ended by '\n'.
 *   18: head, timeof label, today, time-frame label, "d1 - d2", account label, name,
 *       7 column labels, then 8 fields per measurement (date, time, device, parameter,
 *       "value unit", operator, status, edited seconds).
 *   19: title, date label, today, account label, name, volume label, "volume m³", value label,
 *       scenario, 7 column labels, legal text, the measurement's 8 fields, then 7 fields per
 *       product (title, chemical label, name, target label, target, amount label, amount);
 *       the line ends with "|\n".
 * Reply: the PDF's byte count as a decimal line ("<n>\n"), then exactly n bytes of PDF.
 * On a request it cannot read it closes the connection without a reply (the app shows its error).
 */
package stubs;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class ReportServer
{
	private final ServerSocket mServer;
	private Thread mAccept;

	private ReportServer(int port) throws IOException
	{
		mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]));
	}

	public static ReportServer start(int port) throws IOException
	{
		final ReportServer rs = new ReportServer(port);
		rs.mAccept = new Thread(new Runnable()
		{
			public void run()
			{
				while (!rs.mServer.isClosed())
				{
					try
					{
						final Socket s = rs.mServer.accept();
						new Thread(new Runnable()
						{
							public void run()
							{
								serve(s);
							}
						}).start();
					}
					catch (IOException e)
					{
						// closed by stop()
					}
				}
			}
		});
		rs.mAccept.start();
		return (rs);
	}

	// Returns once the port is closed, so a test can go on with the server down.
	public void stop() throws IOException, InterruptedException
	{
		mServer.close();
		mAccept.join();
	}

	private static void serve(Socket s)
	{
		try
		{
			byte[] pdf = render(readLine(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			out.write((pdf.length + "\n").getBytes(StandardCharsets.US_ASCII));
			out.write(pdf);
			out.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c < 0)
				throw new IOException("request ended before its newline");
			b.write(c);
		}
		return (new String(b.toByteArray(), StandardCharsets.US_ASCII));
	}

	// Splits the request and decodes every field after the type.
	static String[] fields(String line)
	{
		String[] f = line.split("\\|", -1);
		for (int i = 1; i < f.length; i++)
			f[i] = new String(Base64.getDecoder().decode(f[i].trim()), StandardCharsets.UTF_8);
		return (f);
	}

	static byte[] render(String line) throws Exception
	{
		String[] f = fields(line);
		Font bold = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14);
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document doc = new Document();
		PdfWriter.getInstance(doc, pdf);
		doc.open();

		if (f[0].equals("18") && f.length >= 15)
		{
			doc.add(new Paragraph(f[1], bold));
			doc.add(new Paragraph(f[2] + " " + f[3]));
			doc.add(new Paragraph(f[4] + " " + f[5]));
			doc.add(new Paragraph(f[6] + " " + f[7]));
			doc.add(new Paragraph(" "));
			doc.add(table(f, 8, 15, (f.length - 15) / 8));
		}
		else if (f[0].equals("19") && f.length >= 26)
		{
			doc.add(new Paragraph(f[1], bold));
			for (int i = 2; i < 10; i += 2)
				doc.add(new Paragraph(f[i] + " " + f[i + 1]));
			doc.add(new Paragraph(" "));
			doc.add(table(f, 10, 18, 1));
			int n = (f.length - 26) / 7;
			if (n > 0)
			{
				doc.add(new Paragraph(" "));
				PdfPTable p = new PdfPTable(3);
				p.addCell(f[27]);
				p.addCell(f[29]);
				p.addCell(f[31]);
				for (int i = 0; i < n; i++)
				{
					p.addCell(f[26 + i * 7 + 2]);
					p.addCell(f[26 + i * 7 + 4]);
					p.addCell(f[26 + i * 7 + 6]);
				}
				doc.add(p);
			}
			doc.add(new Paragraph(" "));
			doc.add(new Paragraph(f[17]));
		}
		else
			throw new IOException("unreadable request " + f[0]);

		doc.close();
		return (pdf.toByteArray());
	}

	// 7 labels at head, then rows of 8 fields from first: 7 columns and the edited time (seconds, 0 = never).
	private static PdfPTable table(String[] f, int head, int first, int rows)
	{
		PdfPTable t = new PdfPTable(8);
		t.setWidthPercentage(100);
		for (int i = 0; i < 7; i++)
			t.addCell(f[head + i]);
		t.addCell("");
		for (int r = 0; r < rows; r++)
		{
			int o = first + r * 8;
			for (int i = 0; i < 7; i++)
				t.addCell(f[o + i]);
			long ed = Long.parseLong(f[o + 7].trim());
			t.addCell(ed > 0 ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(ed * 1000L)) : "");
		}
		return (t);
	}
}
