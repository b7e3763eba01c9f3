/*
 * Runs delegated card content management through a Security Domain: loading a package, installing
 * an applet, updating registry data, deleting content and extraditing an applet, each authorized
 * by a token read from a CAP file. Each command first parses its arguments against a static
 * ArgBlock spec, which fills the shared static Option and Data objects that the command reads
 * afterwards. The command then opens the CAP file, optionally narrowed to one package, lists the
 * matching tokens and asks the user to pick one when more than one qualifies. It hands the CAP
 * file, the token index and the applet to a SecurityDomainApi instance and prints the result of
 * checking the returned receipt. setApplet wraps any applet in a SecurityDomain, so the casts in
 * the commands succeed.
 */
package com.ibm.jc.tools;

import com.ibm.jc.CapFile;
import com.ibm.jc.ExtraditeToken;
import com.ibm.jc.JCApplet;
import com.ibm.jc.RegistryupdateToken;
import com.ibm.jc.SecurityDomain;
import com.ibm.util.EditLine;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;

/**
 * Command indices not handled in the execute switch fall through to the superclass, which supplies
 * the command names and the remaining commands.
 */
public class ProviderSecurityDomainPlugin extends SecurityDomainPlugin
{
	/**
	 * Performs the card operations: each command passes it the CAP file and the chosen token
	 * index, then prints the string its matching check method builds from the receipt bytes.
	 */
	SecurityDomainApi psdApi = new SecurityDomainApi();

	/**
	 * Empty, so the joined command list equals the superclass list and the index shift in the
	 * default dispatch branch is zero.
	 */
	private static String[] ownCommands = {};

	/**
	 * Static, so it is computed on the first getCommands call and then shared by every instance of
	 * this plugin.
	 */
	private static String[]	cachedCommands;

	// options of the "upload ..." command
	static Option pOpt = new Option("--progress", 'p', "Display upload progress.", null);
	/**
	 * When set, loadPackage is asked to load the CAP file component by component.
	 */
	static Option cOpt = new Option("--components", 'c', "Load CAP-file component wise.", null);
	static Option rOpt = new Option("--random", 'r', "Load with random APDU length.", null);
	/**
	 * Only its set state is used, as the verify flag for checkLoadReceipt.
	 */
	static Option vOpt = new Option("--verify", 'v', "Verify the load receipt. This requires"
			+ " the receipt generation key (key set '71', index 1) to be present", null);
	static StringData uplPkgName = new StringData("package-name",
			"Java package name.", null);
	/**
	 * Uses 'l' rather than 'p' because 'p' is already taken by the progress option in this
	 * command.
	 */
	static Option pkgNameOpt = new Option("--package", 'l',
			"Package name to look for in the CAP-file", uplPkgName);

	static StringData uplBLen = new StringData("length",
			"Max. block (APDU) length.", null);
	/**
	 * Both its set state and the raw uplBLen text are passed to loadPackage, so the length string
	 * is not parsed here.
	 */
	static Option bOpt = new Option("--block_length",
			'b',
			"Max. block (APDU) length sent to the card during package upload.",
			uplBLen);

	static FileData capName = new FileData("CAP-file",
			"Name of the CAP-file to be loaded.", null, false, 4);

	/**
	 * Six upload switches grouped so they can be given in any order before the CAP file name.
	 */
	static OptionSet uplOpts = new OptionSet(new Option[]
	{ pOpt, cOpt, rOpt, pkgNameOpt, bOpt, vOpt }, null);
	/**
	 * Options come first and the CAP file name last; after a successful parse the static objects
	 * above hold this call's values.
	 */
	static ArgBlock uplSpec = new ArgBlock(new ArgEater[]
	{ uplOpts, capName }, "Load a package onto the card via a Security Domain "
			+ "with delegated Management privileges. The CAP-file must include "
			+ "appropriate Load Token information.");
	// end of "upload ..." options

	// options of the "install ..." command
	static Option ivOpt = new Option("--verify", 'v',
			"Verify install receipt. This requires"
			+ " the receipt generation key (key set '71', index 1) to be present", null);
	static FileData cfile = new FileData(
			"CAP-file",
			"Name of the CAP-file which holds Install Token information.",
			null, false, 4);

	static StringData iPkgName = new StringData("package-name",
			"Java package name.", null);
	/**
	 * Its value, when set, limits which package the CAP file is searched in for Install Tokens.
	 */
	static Option iPkgNameOpt = new Option(
			"--package",
			'p',
			"Java package name to look for in the CAP-file for finding appropriate Install Token information.",
			iPkgName);

	/**
	 * ioOpt is accepted here alongside the others; installCMD passes its set state to
	 * installApplet.
	 */
	static OptionSet iOpts = new OptionSet(new Option[]
	{ ivOpt, iPkgNameOpt, ioOpt }, null);

	static ArgBlock iSpec = new ArgBlock(new ArgEater[]
	{ iOpts, cfile }, "Install an applet  via a Security Domain "
			+ "with delegated Management privileges. The CAP-file must include "
			+ "appropriate Install Token information.");
	// end of "install ..." options

	// options of the "registry-update ..." command
	static Option rvOpt = new Option("--verify", 'v', "Verify Registry update receipt. This requires"
			+ " the receipt generation key (key set '71', index 1) to be present", null);
	static FileData rucapfile = new FileData("CAP-file",
			"Name of the CAP-file which holds Registry update Token information.",
			null, false, 4);

	static StringData rPkgName = new StringData("package-name",
			"Java package name.", null);
	static Option rPkgNameOpt = new Option("--package", 'p',
			"Java package name to look for in the CAP-file for finding appropriate Registry update Token information.",
			rPkgName);

	/**
	 * Registry update takes only the verify and package options.
	 */
	static OptionSet rOpts = new OptionSet(new Option[]{ rvOpt, rPkgNameOpt }, null);

	/**
	 * Used only by registryUpdateCMD; its help text is what the parser shows for this command.
	 */
	static ArgBlock rSpec = new ArgBlock(new ArgEater[]
	{ rOpts, rucapfile }, "Registry update process allows GlobalPlatform Registry data associated "
			+ "with an Application, such as Privileges and Implicit Selection parameters, "
			+ "to be modified. This process also allows the restricting of Card Content Management "
			+ "functionality of a specific Security Domain or OPEN itself"
			+ "The CAP-file must include appropriate Registry Update Token information.");
	// end of "registry-update ..." options

	// options of the "delete ..." command
	static Option dvOpt = new Option("--verify", 'v', "Verify delete receipt. This requires"
			+ " the receipt generation key (key set '71', index 1) to be present", null);
	static FileData cfile_del = new FileData("CAP-file",
			"Name of the CAP-file which holds Delete Token information.",
			null, false, 4);

	static StringData iPkgName_del = new StringData("package-name",
			"Java package name.", null);
	static Option iPkgNameOpt_del = new Option("--package", 'p',
			"Java package name to look for in the CAP-file for finding appropriate Delete Token information.",
			iPkgName_del);

	static OptionSet iOpts_del = new OptionSet(new Option[]
	{ dvOpt, iPkgNameOpt_del }, null);

	/**
	 * Delete takes the verify and package options and then the CAP file holding the Delete Tokens.
	 */
	static ArgBlock dSpec = new ArgBlock(new ArgEater[]
	{ iOpts_del, cfile_del }, "Delete the applet/package with the given AID via a Security Domain "
			+ "with delegated Management privileges. The CAP-file must include "
			+ "appropriate Delete Token information.");
	// end of "delete ..." options


	// options of the "extradite ..." command
	static FileData capNameExtradite = new FileData("CAP-file",
			"Name of the CAP-file to be extradited.", null, false, 4);

	static Option ivOptExtradite = new Option("--verify", 'v',
			"Verify extradit receipt. This requires"
			+ " the receipt generation key (key set '71', index 1) to be present", null);

	static StringData iPkgNameExtradite = new StringData("package-name",
			"Java package name.", null);
	static Option iPkgNameOptExtradite = new Option("--package", 'p',
			"Java package name to look for in the CAP-file for finding appropriate Extradite Token information.",
			iPkgNameExtradite);

	static OptionSet iOptsExtradite = new OptionSet(new Option[]
	{ ivOptExtradite, iPkgNameOptExtradite }, null);

	/**
	 * Extradite reads its tokens from the install token list of the CAP file, filtered by kind in
	 * extraditeCMD.
	 */
	static ArgBlock eexSpec = new ArgBlock(new ArgEater[]
	{ iOptsExtradite, capNameExtradite }, "Extradite an applet to another "
			+ "Security Domain. Corresponds with the\n" + "Global Platform "
			+ "Install [for extradition] command. The CAP-file must include "
			+ "appropriate Extradite Token information.");
	// end of "extradite ..." options

	@Override
	public void setApplet(JCApplet applet)
	{
		// A null applet is passed through unchanged; any other applet is wrapped so that later
		// casts to SecurityDomain hold.
		if ((applet != null) && !(applet instanceof SecurityDomain))
		{
			applet = new SecurityDomain(applet);
		}
		super.setApplet(applet);
	}

	@Override
	public void initialize(String toolname, byte[] apps, int mode)
	{
		// The mode argument is not passed on; the superclass receives only the tool name and the
		// applet bytes.
		super.initialize(toolname, apps);
	}

	@Override
	public String[] getCommands()
	{
		// Joined only once; later calls return the same array.
		if (cachedCommands == null)
			cachedCommands = joinLists(ownCommands, super.getCommands());
		return cachedCommands;
	}

	@Override
	public String getSpecialVariable(String name)
	{
		return super.getSpecialVariable(name);
	}

	@Override
	public void execute(int channel, String cmd, int index, String[] args)
	{
		// Index 0 uploads, 1 installs, 2 deletes and 4 extradites; every other index is handled by
		// the superclass.
		switch (index)
		{
			case 0:
				uploadCMD(channel, cmd, index, args);
				return;
			case 1:
				installCMD(channel, cmd, index, args);
				return;
			case 2:
				deleteCMD(channel, cmd, index, args);
				return;
			case 4:
				extraditeCMD(channel, cmd, index, args);
				return;
			default:
				// Because ownCommands is empty, the index reaches the superclass unchanged.
				super.execute(channel, cmd, index - ownCommands.length, args);
				return;
		}
	}

	@Override
	protected void uploadCMD(int channel, String cmd, int index, String args[])
	{
		// A false result from parsing ends the command before the CAP file is opened.
		if (!execute(channel, cmd, args, uplSpec))
			return;

		// Safe to cast because setApplet wraps any non-SecurityDomain applet.
		SecurityDomain applet = (SecurityDomain) getApplet();

		// open the CAP file
		CapFile cap;
		try
		{
			// A null package name is passed when --package is absent, leaving the package choice
			// to CapFile.
			cap = new CapFile(capName.getString(), 
					pkgNameOpt.isSet() ? uplPkgName.getString() : null);
		}
		catch (Exception e)
		{
			// Any failure while reading or parsing the file is reported with the exception text
			// and ends the command.
			JCShell.error("Cannot read <" + capName.getString() + ">: " + e);
			return;
		}

		// setup progress indicator
		int counts[] = null;
		// Progress dots are shown only when tracing is off, so they do not mix with trace output.
		if (!JCShell.trace && pOpt.isSet())
		{
			// Shared between this thread and loadPackage as counts; the thread treats element 0 as
			// the amount done and element 1 as the total, and the loop ends once done reaches the
			// total.
			final int[] progress = new int[2];
			counts = progress;
			new Thread()
			{
				@Override
				public void run()
				{
					int lastCount = 0;
					int lastpmil = 25;
					do
					{
						synchronized (progress)
						{
							try
							{
								// The timed wait makes the thread poll every three seconds even if
								// nothing notifies the array.
								progress.wait(3000);
							}
							catch (InterruptedException e)
							{
								// just poll again
							}
						}
						// A dot is printed only when the count has moved since the last poll.
						if (progress[0] > lastCount)
						{
							JCShell.print(".");
							lastCount = progress[0];
							int pmil;
							// Percentage lines appear at each quarter: with a total of 200 and a
							// count of 60, 6000 / 200 gives 30, which is at least 25, so " 30%" is
							// printed and the next threshold becomes 50.
							if ((pmil = (lastCount * 100) / (progress[1])) >= lastpmil)
							{
								JCShell.println(" " + pmil + "%");
								lastpmil += 25;
							}
							JCShell.flush();
						}
					}
					while (progress[0] < progress[1]);
				}
			}.start();
		}

		// Delegated loading cannot proceed without a Load Token, so the command stops here.
		if (cap.numLoadTokens <= 0)
		{
			JCShell.println("Missing Load Token for delegated loading !");
			return;
		}

		// With exactly one token, index 0 is used without a prompt.
		int selection = 0;
		if (cap.numLoadTokens > 1)
		{
			JCShell.println("Found " + cap.numLoadTokens + " Load Tokens in the CAP file.");
			for (int i = 0; i < cap.numLoadTokens; i++)
			{
				JCShell.println("    Load Token      :     " + (i + 1));
				JCShell.println("       Token           :     " + CapFile.fSig(cap.loadTokens[i].getSignatureString(), 29, 32));
				JCShell.println("       DAP (hash)      :     " + cap.loadTokens[i].getSHAString());
				if (cap.loadTokens[i].getSDAIDString() != null)
					JCShell.println("       Security Domain :     " + cap.loadTokens[i].getSDAIDString());
				else
					JCShell.println("       Security Domain :     default");
				if (cap.loadTokens[i].getLoadParamsString() != null)
					JCShell.println("       Load Param.     :     " + cap.loadTokens[i].getLoadParamsString());
				else
					JCShell.println("       Load Param.     :     none");
				JCShell.println("       Package AID     :     " + cap.loadTokens[i].getPkgAIDString());
				if (cap.loadTokens[i].getSigner() != null)
					JCShell.println("       Signed by       :     " + cap.loadTokens[i].getSigner().toString());
			}
			JCShell.flush();
			try
			{
				// Non-numeric input makes parseInt throw, which is reported as an invalid token
				// number.
				selection = Integer.parseInt(EditLine.readLine(
						"Please select Load Token to be used (type number): "));
			}
			catch (Exception e)
			{
				JCShell.println("Invalid Load Token number !");
				return;
			}
			// The user types the 1-based number printed above; subtracting one gives the array
			// index, so typing 2 picks loadTokens[1].
			selection--;
			if (selection < 0 || selection > (cap.numLoadTokens -1))
			{
				JCShell.println("Invalid Load Token number !");
				return;
			}
		}

		// counts is null unless the progress thread was started; the component, random-length and
		// block-length flags are passed straight through.
		byte[] rec = psdApi.loadPackage(cap, applet, selection, cOpt
				.isSet(), rOpt.isSet(), bOpt.isSet(), uplBLen.getString(), counts);
		// The verify flag decides whether checkLoadReceipt verifies the receipt; the returned text
		// is printed either way.
		JCShell.println(psdApi.checkLoadReceipt(rec, vOpt.isSet(), applet));
	}


	@Override
	protected void installCMD(int channel, String cmd, int index, String[] args)
	{
		if (!execute(channel, cmd, args, iSpec))
			return;

		SecurityDomain applet = (SecurityDomain) getApplet();

		// selection ends up as the index of the last matching token, and selCount is how many
		// matched.
		int selection = 0;
		int selCount = 0;

		// open the CAP file
		CapFile cap;
		try
		{
			cap = new CapFile(cfile.getString(), iPkgNameOpt.isSet() ?
					iPkgName.getString() : null);
		}
		catch (Exception e)
		{
			JCShell.error("Cannot read <" + cfile.getString() + ">: " + e);
			return;
		}

		// No tokens at all ends the command before the kind filter runs.
		if (cap.numInstallTokens <= 0)
		{
			JCShell.println("Missing Install Token for delegated installation !");
			return;
		}

		// Every install-class token, even a single one, is checked for the kind "Install".
		if (cap.numInstallTokens > 0)
		{
			for (int i = 0; i < cap.numInstallTokens; i++)
			{
				// The install token list also holds tokens of other kinds, so only those reporting
				// "Install" are listed and counted.
				if(cap.installTokens[i].getTokenInfo().equals("Install"))
				{
					selCount++;
					JCShell.println("    Install Token   :     " + (i + 1));
					JCShell.println("       Token           :     " + CapFile.fSig(cap.installTokens[i].getSignatureString(), 29, 32));
					JCShell.println("       Package AID     :     " + cap.installTokens[i].getPkgAIDString());
					JCShell.println("       Applet AID      :     " + cap.installTokens[i].getAppAIDString());
					if (cap.installTokens[i].getInstAIDString() != null)
						JCShell.println("       Instance AID    :     " + cap.installTokens[i].getInstAIDString());
					else
						JCShell.println("       Instance AID    :     default (applet AID)");
					if (cap.installTokens[i].getInstParamsString() != null)
						JCShell.println("       Install Param.  :     " + cap.installTokens[i].getInstParamsString());
					else
						JCShell.println("       Install Param.  :     none");
					JCShell.println("       Privileges      :     " + cap.installTokens[i].getPrivsString());
					if (cap.installTokens[i].getSigner() != null)
						JCShell.println("       Authorized by   :     " + cap.installTokens[i].getSigner().toString());
					// Overwritten on each match, so with one matching token its index is used
					// without a prompt.
					selection = i;
				}
			}
			JCShell.flush();
			if(selCount > 1)
			{
				JCShell.println("Found " + selCount + " Install Tokens in the CAP file.");
				try
				{
					// The number asked for is the array position shown as i + 1, not the rank
					// among matches: for tokens [Install, Extradite, Install] the choices shown
					// are 1 and 3, and typing 3 gives index 2.
					selection = Integer.parseInt(EditLine.readLine(
							"Please select Install Token to be used (type number): "));
				}
				catch (Exception e)
				{
					JCShell.println("Invalid Install Token number !");
					return;
				}
				selection--;
				// Besides the range check, the chosen position must hold an Install token, so
				// typing 2 in the example above is rejected.
				if (selection < 0 || selection > (cap.numInstallTokens -1)
						|| !cap.installTokens[selection].getTokenInfo().equals("Install"))
				{
					JCShell.println("Invalid Install Token number !");
					return;
				}
			}
			else if(selCount == 0)
			{
				// Tokens were present but none of the Install kind.
				JCShell.println("Missing Install Token for delegated installation !");
				return;
			}
		}

		// ioOpt's set state and the chosen index go to installApplet; ivOpt controls receipt
		// verification.
		byte[] rec = psdApi.installApplet(cap, selection, ioOpt.isSet(), applet);
		JCShell.println(psdApi.checkInstallReceipt(rec, ivOpt.isSet(), applet));
	}

	@Override
	protected void registryUpdateCMD(int channel, String cmd, int index, String[] args)
	{
		if (!execute(channel, cmd, args, rSpec))
			return;

		SecurityDomain applet = (SecurityDomain) getApplet();

		int selection = 0;
		int selCount = 0;

		// open the CAP file
		CapFile cap;
		try
		{
			cap = new CapFile(rucapfile.getString(), rPkgNameOpt.isSet() ?
					rPkgName.getString() : null);
		}
		catch (Exception e)
		{
			JCShell.error("Cannot read <" + rucapfile.getString() + ">: " + e);
			return;
		}

		// Registry Update Tokens are stored in the install token list, so that list's count is
		// checked.
		if (cap.numInstallTokens <= 0)
		{
			JCShell.println("Missing Install Token for registry update !");
			return;
		}

		if (cap.numInstallTokens > 0)
		{
			for (int i = 0; i < cap.numInstallTokens; i++)
			{
				// The cast below holds only for entries reporting "RegistryUpdate", which this
				// test ensures.
				if (cap.installTokens[i].getTokenInfo().equals("RegistryUpdate"))
				{
					selCount++;
					RegistryupdateToken token = 
						(RegistryupdateToken) cap.installTokens[i];
					JCShell.println("    Registry Update Token   :     " + (i + 1));
					JCShell.println("       Token                :     " + CapFile.fSig(token.getSignatureString(), 29, 32));
					if (token.getSdAID() != null)
						JCShell.println("   Security Domain AID  :     " + 
								token.getSdAIDString());
					if (token.getAppAIDString() != null)
						JCShell.println("   Load file AID        :     " + 
								token.getAppAIDString());
					if (token.getRegistryUpdateParams() != null)
						JCShell.println("   Registry Update parameters   :     " 
								+ token.getRegUpdateParamsString());
					else
						JCShell.println("   Registry Update parameters   :     " + "none");
					if (token.getSigner() != null)
						JCShell.println("   Authorized by   :     " + token.getSigner().toString());
					// Last match wins, as in installCMD, so a single Registry Update Token is used
					// without a prompt.
					selection = i;
				}
			}
			JCShell.flush();
			if(selCount > 1)
			{
				JCShell.println("Found " + selCount + " Registry update Tokens in the CAP file.");
				try
				{
					selection = Integer.parseInt(EditLine.readLine(
							"Please select Registry update Token to be used (type number): "));
				}
				catch (Exception e)
				{
					JCShell.println("Invalid Registry update token number !");
					return;
				}
				selection--;
				// The typed number must be a valid array position holding a RegistryUpdate token.
				if (selection < 0 || selection > (cap.numInstallTokens -1)
						|| !cap.installTokens[selection].getTokenInfo().equals("RegistryUpdate"))
				{
					JCShell.println("Invalid Registry update token number !");
					return;
				}
			}
			else if (selCount == 0)
			{
				JCShell.println("Missing Registry Update Token for delegated registry update !");
				return;
			}
		}

		// The index refers to cap.installTokens, and the same entry is cast again below to read
		// its Security Domain AID.
		byte[] rec = psdApi.updateRegistry(applet, cap, selection);
		// The token extradites when it names a Security Domain.
		JCShell.println(psdApi.checkRegistryUpdateReceipt(applet, rvOpt.isSet(), rec,
				((RegistryupdateToken) cap.installTokens[selection]).getSdAID() != null));
	}

	@Override
	protected void deleteCMD(int channel, String cmd, int index, String args[])
	{
		if (!execute(channel, cmd, args, dSpec))
			return;

		SecurityDomain applet = (SecurityDomain) getApplet();

		// open the CAP file
		CapFile cap;
		try
		{
			cap = new CapFile(cfile_del.getString(), iPkgNameOpt_del.isSet() ?
					iPkgName_del.getString() : null);
		}
		catch (Exception e)
		{
			JCShell.error("Cannot read <" + cfile_del.getString() + ">: " + e);
			return;
		}

		// Delete Tokens have their own list and count, separate from the install token list.
		if (cap.numDeleteTokens <= 0)
		{
			JCShell.println("Missing Delete Token for delegated deletion !");
			return;
		}

		int selection = 0;
		// Unlike the install-list commands, no kind filter applies: each Delete Token is listed
		// and a prompt appears only when there are two or more.
		if (cap.numDeleteTokens > 1)
		{
			JCShell.println("Found " + cap.numDeleteTokens + " Delete Tokens in the CAP file.");
			for (int i = 0; i < cap.numDeleteTokens; i++)
			{
				JCShell.println("    Delete Token   :     " + (i + 1));
				JCShell.println("       Token           :     " + CapFile.fSig(
						cap.deleteTokens[i].getSignatureString(), 29, 32));
				JCShell.println("       Package/Applet AID     :     " + 
						cap.deleteTokens[i].getPkgAIDString());
				if (cap.deleteTokens[i].getSecurityDomainId() != null)
					JCShell.println("       Identification Number of " +
							"the Security Domain with the " +
							"Token Verification privilege    :     "
							+ cap.deleteTokens[i].getSecurityDomainIdString());
				else
					JCShell.println("       Identification Number of " +
							"the Security Domain with the " +
					"Token Verification privilege    :     none");
				if (cap.deleteTokens[i].getSecurityDomainImgNo() != null)
					JCShell.println("       Image number of the " +
							"Security Domain with the Token " +
							"Verification privilege    :     "
							+ cap.deleteTokens[i].getSecurityDomainImgNoString());
				else
					JCShell.println("       Image number of the Security " +
							"Domain with the Token Verification " +
							"privilege    :     none");
				if (cap.deleteTokens[i].getTokenId() != null)
					JCShell.println("       Token identifier/number (digital " +
							"signature counter)    :     "
							+ cap.deleteTokens[i].getTokenIdString());
				else
					JCShell.println("       Token identifier/number (digital" +
							" signature counter)    :     none");
			}
			JCShell.flush();
			try
			{
				selection = Integer.parseInt(EditLine.readLine(
						"Please select Delete Token to be used (type number): "));
			}
			catch (Exception e)
			{
				JCShell.println("Invalid Delete Token number !");
				return;
			}
			selection--;
			// Valid choices run from 1 to numDeleteTokens; anything else ends the command without
			// contacting the card.
			if (selection < 0 || selection > (cap.numDeleteTokens -1))
			{
				JCShell.println("Invalid Delete Token number !");
				return;
			}
		}

		// The chosen index refers to cap.deleteTokens; dvOpt decides whether the receipt is
		// verified.
		byte[] rec = psdApi.deleteContent(applet, cap, selection);
		JCShell.println(psdApi.checkDeleteReceipt(applet, dvOpt.isSet(), rec));
	}

	@Override
	protected void extraditeCMD(int channel, String cmd, int index, String[] args)
	{
		if (!execute(channel, cmd, args, eexSpec))
			return;

		SecurityDomain applet = (SecurityDomain) getApplet();

		int selection = 0;
		int selCount = 0;

		// open the CAP file
		CapFile cap;
		try
		{
			cap = new CapFile(capNameExtradite.getString(), iPkgNameOptExtradite.isSet() ?
					iPkgNameExtradite.getString() : null);
		}
		catch (Exception e)
		{
			JCShell.error("Cannot read <" + capNameExtradite.getString() + ">: " + e);
			return;
		}

		// Extradite Tokens are kept in the install token list, so its count is checked first.
		if (cap.numInstallTokens <= 0)
		{
			JCShell.println("Missing Install Token for delegated extradition !");
			return;
		}

		if (cap.numInstallTokens > 0)
		{
			for (int i = 0; i < cap.numInstallTokens; i++)
			{
				// Only entries reporting "Extradite" are listed, which keeps the cast to
				// ExtraditeToken valid.
				if(cap.installTokens[i].getTokenInfo().equals("Extradite"))
				{
					selCount++;
					ExtraditeToken token = 
						(ExtraditeToken) cap.installTokens[i];
					JCShell.println("    Extradite Token   :     " + (i + 1));
					JCShell.println("       Token                 :     " + CapFile.fSig(token.getSignatureString(), 29, 32));
					// The Security Domain and Load file AIDs are printed without a null check,
					// unlike the optional fields that follow.
					JCShell.println("       Security Domain AID   :     " + token.getSdAIDString());
					JCShell.println("       Load file AID         :     " + token.getAppAIDString());
					if (token.getSecurityDomainId() != null)
						JCShell.println("       Identification Number of " +
								"the Security Domain with the " +
								"Token Verification privilege    :     "
								+ token.getSecurityDomainIdString());
					else
						JCShell.println("       Identification Number of " +
								"the Security Domain with the " +
						"Token Verification privilege    :     none");
					if (token.getSecurityDomainImgNo() != null)
						JCShell.println("       Image number of the " +
								"Security Domain with the Token " +
								"Verification privilege    :     "
								+ token.getSecurityDomainImgNoString());
					else
						JCShell.println("       Image number of the Security " +
								"Domain with the Token Verification " +
								"privilege    :     none");
					if (token.getTokenId() != null)
						JCShell.println("       Token identifier/number (digital " +
								"signature counter)    :     "
								+ token.getTokenIdString());
					else
						JCShell.println("       Token identifier/number (digital" +
								" signature counter)    :     none");
					if (token.getSigner() != null)
						JCShell.println("       Authorized by   :     " + token.getSigner().toString());
					// As in the other install-list commands, the last matching index is kept for
					// the single-token case.
					selection = i;
				}
			}
			JCShell.flush();
			if(selCount > 1)
			{
				JCShell.println("Found " + selCount + " Extradite Tokens in the CAP file.");
				try
				{
					selection = Integer.parseInt(EditLine.readLine(
							"Please select Extradite Token to be used (type number): "));
				}
				catch (Exception e)
				{
					JCShell.println("Invalid Extradite Token number !");
					return;
				}
				selection--;
				// The typed number must be a valid array position holding an Extradite token;
				// other positions are rejected.
				if (selection < 0 || selection > (cap.numInstallTokens -1)
						|| !cap.installTokens[selection].getTokenInfo().equals("Extradite"))
				{
					JCShell.println("Invalid Extradite Token number !");
					return;
				}
			}
			else if (selCount == 0)
			{
				JCShell.println("Missing Extradite Token for delegated extradition !");
				return;
			}
		}

		// The index refers to cap.installTokens; ivOptExtradite decides whether
		// checkExtraditeReceipt verifies the receipt.
		byte[] rec = psdApi.extraditeApplet(applet, cap, selection);
		JCShell.println(psdApi.checkExtraditeReceipt(applet, ivOptExtradite.isSet(), rec));
	}
}
