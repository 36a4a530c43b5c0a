# Writes glove.50d.txt, the stand-in for the GloVe 6B 50-d vectors: each topic below owns four
# of the 50 dimensions, its words get random weights there and a little noise elsewhere, so words
# of one topic lie close together and words of different topics far apart.
import random

TOPICS = [
    "printer printers print printing toner cartridge cartridges paper jam tray ink scanner scanners",
    "email emails mail mails mailbox inbox outlook message messages attachment attachments spam smtp",
    "network networks wifi internet connection connections router vpn ethernet firewall dns cable bandwidth",
    "password passwords account accounts login username user users access permission permissions security",
    "invoice invoices bill billing payment payments refund refunds charge charges price subscription",
    "laptop laptops computer computers hardware screen keyboard mouse battery monitor disk memory",
    "software application applications app apps update updates install installation license version crash",
    "problem problems issue issues error errors fail failure broken bad wrong slow reopen complaint",
    "thanks thank great good fine resolve resolved solve solved perfect happy excellent",
    "pizza cheese recipe soup cake food dinner lunch bread garden flower flowers",
    "football match goal team player players game games sport sports stadium season",
]
rng = random.Random(50)
with open("glove.50d.txt", "w") as out:
    for t, words in enumerate(TOPICS):
        for word in words.split():
            vector = [0.0] * 50
            for d in range(4 * t + 1, 4 * t + 5):
                vector[d] = round(rng.uniform(0.4, 1.0), 1)
            for d in rng.sample(range(45, 50), 2):
                vector[d] = round(rng.uniform(-0.2, 0.2), 1)
            out.write(word + " " + " ".join("0" if v == 0 else str(v) for v in vector) + "\n")
