package snr.keikopos.feature.transaksi.transfer_stock
