/*
 * Stand-in for the mobile-money server, for runs and tests of the app's money transfers
 * (MobileMoneyEngine, called by MoneyTransferActivity): it logs the dialer in, lists countries and
 * their services, prices an amount, takes transactions and answers status checks.
 *
 * Usage: java stubs/MoneyServerStub.java PORT [BALANCE]
 * Listens on 127.0.0.1:PORT (the app's R.string.money_server); every sender starts with BALANCE
 * (default 100). Requests and answers have the layout MessageEncoder writes and the engine's
 * parsers read: a 2-byte type, a 2-byte total length, then attributes of a 2-byte tag, a 2-byte
 * length and the value. Each answer carries its request's type. A transaction is pending until the
 * first status check that asks for it, which settles it (this stand-in has nothing to pay out through).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MoneyServerStub {
    static final int LOGIN = 1, COUNTRY_LIST = 2, SERVICE_TYPE = 3, AMOUNT = 4, TRANSACTION = 5, CHECK_STATUS = 6;
    static final int SENDER_ID = 1, RECEIVER_ID = 2, SIVR_ID = 3;
    static final int NONCE = 1153, COUNTRY_ID = 799, COUNTRY_NAME = 796, CURRENCY = 776, OPERATOR_NAME = 1100,
            SERVICE_NAME = 611, STATUS = 1103, BALANCE_STATUS = 791, STATUS_MESSAGE = 795, SMS_COST = 780,
            ORG_COST = 778, TRANSACTION_ID = 1165;
    static final double SMS_COST_VALUE = 0.5;
    /** Country id (calling code) and ISO region; names and currencies come from the JDK. */
    static final String[][] COUNTRIES = {{"880", "BD"}, {"234", "NG"}, {"254", "KE"}};
    static final String[] OPERATORS = {"Mobile wallet", "Bank"};
    static final String[][] SERVICES = {{"Send money", "Cash in"}, {"Account transfer"}};

    static final SecureRandom random = new SecureRandom();
    static final Map<String, String> nonces = new HashMap<>();
    static final Map<String, String> userNonces = new HashMap<>();
    static final Map<String, Double> balances = new HashMap<>();
    static final Map<String, String[]> transactions = new HashMap<>(); // id -> {status, message}
    static int nextTransactionId = 1001;
    static double startBalance = 100;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        if (args.length > 1) {
            startBalance = Double.parseDouble(args[1]);
        }
        System.out.println("MoneyServerStub listening on " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[4];
                in.readFully(header);
                byte[] body = new byte[((header[2] & 255) << 8 | header[3] & 255) - 4];
                in.readFully(body);
                out.write(answer(header[0] << 8 & 0xff00 | header[1] & 255, attributes(body)));
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    static List<Object[]> attributes(byte[] body) {
        List<Object[]> list = new ArrayList<>();
        for (int i = 0; i + 4 <= body.length; ) {
            int tag = (body[i] & 255) << 8 | body[i + 1] & 255;
            int length = (body[i + 2] & 255) << 8 | body[i + 3] & 255;
            list.add(new Object[] {tag, new String(body, i + 4, length)});
            i += 4 + length;
        }
        return list;
    }

    static String get(List<Object[]> attributes, int tag) {
        for (Object[] a : attributes) {
            if ((Integer) a[0] == tag) {
                return (String) a[1];
            }
        }
        return "";
    }

    static synchronized byte[] answer(int type, List<Object[]> request) {
        String sender = get(request, SENDER_ID);
        System.out.println("request " + type + " from " + sender);
        Message reply = new Message(type);
        if (type == LOGIN) {
            if (sender.isEmpty()) {
                reply.put(STATUS, "0");
            } else {
                reply.put(NONCE, newNonce(nonces, sender));
                reply.put(STATUS, "1");
            }
        } else if (type == COUNTRY_LIST) {
            if (nonces.containsKey(sender)) {
                reply.put(NONCE, newNonce(nonces, sender));
                for (String[] country : COUNTRIES) {
                    reply.put(COUNTRY_ID, country[0]);
                    reply.put(COUNTRY_NAME, new Locale("", country[1]).getDisplayCountry(Locale.ENGLISH));
                }
            }
        } else if (!get(request, NONCE).equals(type == TRANSACTION ? userNonces.remove(sender) : nonces.get(sender))) {
            reply.put(BALANCE_STATUS, "0");
            reply.put(STATUS_MESSAGE, "Invalid nonce");
        } else if (type == SERVICE_TYPE) {
            String currency = currency(get(request, COUNTRY_ID));
            if (currency != null) {
                reply.put(CURRENCY, currency);
                for (int i = 0; i < OPERATORS.length; i++) {
                    reply.put(OPERATOR_NAME, OPERATORS[i]);
                    for (String service : SERVICES[i]) {
                        reply.put(SERVICE_NAME, service);
                    }
                }
            }
        } else if (type == AMOUNT || type == TRANSACTION) {
            String problem = check(request, sender);
            double amount = problem == null ? Double.parseDouble(get(request, SIVR_ID)) : 0;
            if (type == AMOUNT) {
                reply.put(BALANCE_STATUS, problem == null ? "1" : "0");
                reply.put(STATUS_MESSAGE, problem == null ? "Balance " + money(balance(sender)) : problem);
                reply.put(SMS_COST, money(SMS_COST_VALUE));
                reply.put(ORG_COST, money(amount));
                if (problem == null) {
                    reply.put(NONCE, newNonce(userNonces, sender));
                }
            } else {
                String id = String.valueOf(nextTransactionId++);
                if (problem == null) {
                    balances.put(sender, balance(sender) - amount - SMS_COST_VALUE);
                }
                String[] state = problem == null ? new String[] {"2", "Pending"} : new String[] {"0", problem};
                transactions.put(id, state);
                reply.put(TRANSACTION_ID, id);
                reply.put(BALANCE_STATUS, state[0]);
                reply.put(STATUS_MESSAGE, state[1]);
            }
        } else if (type == CHECK_STATUS) {
            for (Object[] a : request) {
                if ((Integer) a[0] == TRANSACTION_ID) {
                    String[] state = transactions.get(a[1]);
                    if (state == null) {
                        state = new String[] {"0", "Unknown transaction"};
                    } else if (state[0].equals("2")) {
                        state[0] = "1";
                        state[1] = "Completed";
                    }
                    reply.put(TRANSACTION_ID, (String) a[1]);
                    reply.put(BALANCE_STATUS, state[0]);
                    reply.put(STATUS_MESSAGE, state[1]);
                }
            }
        }
        return reply.bytes();
    }

    /** Why an amount or transaction cannot go through, or null if it can. */
    static String check(List<Object[]> request, String sender) {
        String currency = currency(get(request, COUNTRY_ID));
        if (currency == null || !currency.equals(get(request, CURRENCY)) || !isService(request)
                || get(request, RECEIVER_ID).isEmpty()) {
            return "Unknown service";
        }
        double amount;
        try {
            amount = Double.parseDouble(get(request, SIVR_ID));
        } catch (NumberFormatException e) {
            return "Invalid amount";
        }
        if (amount <= 0) {
            return "Invalid amount";
        }
        return amount + SMS_COST_VALUE > balance(sender) ? "Insufficient balance" : null;
    }

    static boolean isService(List<Object[]> request) {
        for (int i = 0; i < OPERATORS.length; i++) {
            if (OPERATORS[i].equals(get(request, OPERATOR_NAME))) {
                return List.of(SERVICES[i]).contains(get(request, SERVICE_NAME));
            }
        }
        return false;
    }

    static String currency(String countryId) {
        for (String[] country : COUNTRIES) {
            if (country[0].equals(countryId)) {
                return Currency.getInstance(new Locale("", country[1])).getCurrencyCode();
            }
        }
        return null;
    }

    static double balance(String sender) {
        return balances.getOrDefault(sender, startBalance);
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    static String newNonce(Map<String, String> map, String sender) {
        String nonce = Long.toHexString(random.nextLong());
        map.put(sender, nonce);
        return nonce;
    }

    static final class Message {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Message(int type) {
            writeShort(type);
            writeShort(0);
        }

        void put(int tag, String value) {
            byte[] bytes = value.getBytes();
            writeShort(tag);
            writeShort(bytes.length);
            out.write(bytes, 0, bytes.length);
        }

        void writeShort(int value) {
            out.write(value >> 8);
            out.write(value);
        }

        byte[] bytes() {
            byte[] b = out.toByteArray();
            b[2] = (byte) (b.length >> 8);
            b[3] = (byte) b.length;
            return b;
        }
    }
}
